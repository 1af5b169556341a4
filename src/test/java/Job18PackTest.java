/*
 * Walks the temple gate from both sides of a pack download. Script 5 first fails with no server
 * and offers a retry, storing nothing. A local HttpServer then serves target/pack/1.src4 on
 * packPort, and the retry must switch to pack 1: map 20, a sprite-16 unit, the jade taken, and
 * pack number 1 kept in record 6 of store "down". A save made there must run the pack's own script
 * 101 beside the monk. After a new game puts pack 0 back, loading that save must announce the
 * mismatch, download again and resume at the same cell.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class Job18PackTest extends GameHarness {
    @Test
    public void templeGateDownloadsPackOneAfterARetryAndASaveMadeThereBringsItBack() throws Exception {
        toTitle();
        newGame();
        ((int[]) get(game, "counters"))[0] = 3;
        ((int[][]) get(game, "scriptTriggers"))[2] = new int[]{5, 1, 0, 300, 25}; // as script 4 leaves it
        call(game, "addItem", 5, 1);
        place(12, 12, 24);
        step(-4); // onto the gate (12, 25): script 5
        assertEquals("书生：就是这里了。", dialog());
        assertEquals("GPRS网络连接服务器失败！请多试几次", dialog()); // no server yet
        waitFor("retry or quit", () -> ui.state == 1 && indexOf("再下载一次") == 0 && indexOf("退出游戏") == 1);
        assertNull(record("down", 6));
        byte[] pack = Files.readAllBytes(Paths.get("target/pack/1.src4"));
        // The server is created only after the failed attempt, so that first attempt meets a
        // closed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", packPort), 0);
        server.createContext("/", x -> {
            boolean ok = x.getRequestURI().getPath().equals("/1.src4");
            // A length of -1 tells HttpServer to send no body, so any other path gets a bare 404.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? pack.length : -1);
            if (ok) x.getResponseBody().write(pack);
            x.close();
        });
        server.start();
        try {
            choose("再下载一次");
            assertEquals("寺门在身后关上了。殿中坐着一位老僧。", dialog());
            assertEquals(1, ResourceMenu.currentPack);
            assertArrayEquals(new byte[]{1}, record("down", 6));
            assertEquals(20, game.mapId);
            assertEquals(16, GameCanvas.units[2][0].spriteId);
            assertEquals("the jade was taken", 2, get(game, "inventoryCount"));
            waitFor("player control in the temple", () -> (Integer) get(game, "phase") == 3);
            assertArrayEquals(new int[]{244, 8}, hero().cell);
            fieldMenu("系统");
            choose("存储进度"); // a save made with pack 1
            assertEquals("      存储成功!", dialog());
            waitFor("the system menu again", () -> ui.state == 1 && indexOf("存储进度") >= 0);
            press(-7);
            waitFor("the field menu again", () -> ui.state == 1 && indexOf("状态") >= 0);
            press(-7);
            place(10, 4, 9);
            step(-4); // beside the monk: script 101 from the pack
            waitFor("the monk speaks", () -> ui.state == 2 && ui.message != null);
            // The monk unit itself is set as the speaker overlay while its lines show.
            assertSame(GameCanvas.units[2][0], ui.overlay);
            assertEquals("老僧：施主带来的玉佩，已将树妖镇住了。", dialog());
            assertEquals("老僧：阿弥陀佛，施主一路辛苦。", dialog());
            assertEquals("全剧终", dialog());
            // loading that save while pack 0 is in use downloads pack 1 again and goes on there
            newGame();
            assertEquals(0, ResourceMenu.currentPack);
            leaveGame();
            // Dropping store "down" removes the stored pack, so the load has to fetch it over the
            // network again rather than find it already stored.
            javax.microedition.rms.RecordStore.deleteRecordStore("down");
            title(1);
            assertEquals("存档的资源包和当前资源包不同，需要下载更新资源包", dialog());
            waitFor("the temple again", () -> GameCanvas.state == 4096 && game.mapId == 20 && game.worldReady);
            assertEquals(1, ResourceMenu.currentPack);
            assertArrayEquals(new byte[]{1}, record("down", 6));
            assertEquals(16, GameCanvas.units[2][0].spriteId);
            assertArrayEquals(new int[]{244, 8}, hero().cell);
        } finally {
            // Stopping in finally frees packPort, which RulesTest binds for its own server.
            server.stop(0);
        }
    }
}
