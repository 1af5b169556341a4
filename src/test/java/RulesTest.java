/*
 * Calls the game's private methods by name through the harness on the live objects. It covers stat
 * formulas through computeStat, the battle outcome, item stacks, passable cells, the iso
 * projection, chunk reading from data.pak and downloaded packs, LZ decoding, pack download into
 * RMS, save and load, and sprite frames. The class-wide setup pauses the game thread, so the tests
 * can write shared statics such as tick, units and unitCounts without the loop racing them. Tests
 * that touch live units or the ui put them back in finally.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the game's own objects while its thread is paused on map 0. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void pausedOnMapZero() {
        toTitle();
        newGame();
        GameCanvas.paused = true;
        sleep(150);
    }

    /**
     * A free-standing unit built with the live ui and unit images, so a test can set its attrs
     * without touching GameCanvas.units.
     */
    static SpriteAnimator unit(int side, int sprite) {
        return new SpriteAnimator(ui, side, sprite, 296, 14, 1, 0, "u", GameCanvas.unitImages);
    }

    /**
     * computeStat picks its formula by kind, and the result comes back boxed as an Integer.
     */
    static int damage(int kind, SpriteAnimator a, SpriteAnimator d, int param) {
        return (Integer) call(game, "computeStat", kind, a, d, param);
    }

    @Test
    public void meleeAndSkillDamageWithEquipmentRollsAndFloor() {
        SpriteAnimator a = unit(0, 0), d = unit(1, 4);
        a.attrs[6] = 16;
        a.attrs[16] = 2; // 铁剑: attack + 4
        d.attrs[9] = 7;
        d.attrs[15] = 4; // 布衣: defence + 3
        // Kind 3 is attack with equipment: 16 plus 4 from the sword in slot 16 gives 20. Kind 4 is
        // defence: 7 plus 3 from the cloth in slot 15 gives 10.
        assertEquals(20, damage(3, a, null, 0));
        assertEquals(10, damage(4, d, null, 0));
        int[] melee = {13, 15, 16}, skill = {22, 25, 27};
        for (int t = 0; t < 3; t++) {
            // The random part is taken from GameCanvas.tick, so fixing the tick makes each roll
            // exact; the paused thread does not move it.
            GameCanvas.tick = t;
            assertEquals(melee[t], damage(17, a, d, 256));
            assertEquals(skill[t], damage(18, a, d, 0)); // 火球术, power 15
        }
        d.attrs[9] = 100;
        // With defence 100 the damage falls to its floor, and tick 4 picks 2 from that range.
        GameCanvas.tick = 4;
        assertEquals("floor 1 to 3 from the tick", 2, damage(17, a, d, 256));
    }

    @Test
    public void experienceGoldLevelThresholdAndLevelUp() {
        SpriteAnimator m = unit(1, 4), h = unit(0, 0);
        m.attrs[8] = 12;
        // Monster level 12 gives 2 experience (kind 33) and 6 gold (kind 34); level 30 gives 6 and
        // 15.
        assertEquals(2, damage(33, m, null, 0));
        assertEquals(6, damage(34, m, null, 0));
        m.attrs[8] = 30;
        assertEquals(6, damage(33, m, null, 0));
        assertEquals(15, damage(34, m, null, 0));
        // Kind 50 with the level as param gives the experience threshold: 15 for level 1 and 29
        // for level 3.
        assertEquals(15, damage(50, null, null, 1));
        assertEquals(29, damage(50, null, null, 3));
        h.attrs[13] = 4;
        for (int i = 6; i <= 10; i++) h.attrs[i] = 10;
        GameCanvas.tick = 1;
        // Kind 83 is the level-up: with attrs[13] at 4 and tick 1 it returns 4, and each of attrs
        // 6 to 10 rises from 10 to 13.
        assertEquals(4, damage(83, h, null, 0));
        for (int i = 6; i <= 10; i++) assertEquals(13, h.attrs[i]);
    }

    @Test
    public void battleResultDefeatFirstThenVictory() {
        SpriteAnimator[][] u = GameCanvas.units;
        // units and unitCounts are static and read by the game and other tests, so the party
        // entries and the counts are saved here and restored in finally.
        int[] saved = GameCanvas.unitCounts.clone();
        SpriteAnimator p0 = u[0][0], p1 = u[0][1];
        try {
            u[0][0] = unit(0, 0);
            u[0][1] = unit(0, 1);
            u[1][0] = unit(1, 4);
            u[1][1] = unit(1, 5);
            GameCanvas.unitCounts[1] = 2;
            assertEquals(0, call(game, "battleResult"));
            // A condition of 256 counts a unit as down. The result stays 0 (undecided) until both
            // enemies are down, then turns 1 (victory).
            u[1][0].condition = 256;
            assertEquals(0, call(game, "battleResult"));
            u[1][1].condition = 256;
            assertEquals(1, call(game, "battleResult"));
            u[0][0].condition = 256;
            assertEquals(1, call(game, "battleResult"));
            u[0][1].condition = 256;
            assertEquals("defeat is checked first", 2, call(game, "battleResult"));
            // The heroine's return to an enemy does not matter once the party count is 0.
            GameCanvas.unitCounts[0] = 0;
            u[1][1].condition = 0;
            assertEquals("no party is a defeat", 2, call(game, "battleResult"));
        } finally {
            u[0][0] = p0;
            u[0][1] = p1;
            System.arraycopy(saved, 0, GameCanvas.unitCounts, 0, 3);
        }
    }

    @Test
    public void itemsStackUpTo99AndEmptyStacksAreRemoved() {
        byte[][] inv = (byte[][]) get(game, "inventory");
        set(game, "inventoryCount", 0);
        call(game, "addItem", 3, 95);
        call(game, "addItem", 1, 1);
        call(game, "addItem", 4, 2);
        // 95 plus 10 would be 105, but the stack stops at 99 and no second slot opens, so the
        // count stays 3.
        call(game, "addItem", 3, 10);
        assertEquals(3, get(game, "inventoryCount"));
        assertArrayEquals(new byte[]{3, 99}, inv[0]);
        call(game, "removeItem", 1, 1);
        assertEquals(2, get(game, "inventoryCount"));
        assertArrayEquals("later slots shift down", new byte[]{4, 2}, inv[1]);
        // Item 0 is not held, so the first call changes nothing; removing 98 of 99 then leaves 1.
        call(game, "removeItem", 0, 1);
        call(game, "removeItem", 3, 98);
        assertArrayEquals(new byte[]{3, 1}, inv[0]);
        assertEquals(2, get(game, "inventoryCount"));
        // Taking 5 from a stack of 1 empties it, the slot is dropped, and item 4 moves to slot 0.
        call(game, "removeItem", 3, 5);
        assertEquals(1, get(game, "inventoryCount"));
        assertArrayEquals(new byte[]{4, 2}, inv[0]);
    }

    @Test
    public void canSeeRefusesBlockedOffMapAndOccupiedCells() {
        int[][] cases = {{8, 15}, {8, 12}, {4, 14}, {11, 17}, {5, 4}, {0, 0}, {6, 16}, {8, 16}};
        boolean[] free = {true, false, false, false, false, false, false, true};
        for (int i = 0; i < cases.length; i++) {
            // x is written relative to 288 so the table reads as map cells. (6, 16) is refused
            // because unit [2][0] stands there, as findUnitAt shows next.
            int[] c = {288 + cases[i][0], cases[i][1]};
            assertEquals(cases[i][0] + "," + cases[i][1], free[i], call(game, "canStandOn", c, 0, 0));
        }
        // findUnitAt answers {side, index}, or null when no counted unit stands on the cell.
        assertArrayEquals(new int[]{2, 0}, (int[]) call(game, "findUnitAt", new int[]{294, 16}, 0, 0));
        assertNull("the hidden heroine does not block", call(game, "findUnitAt", new int[]{296, 14}, 0, 0));
        // With a last argument of 1, the hidden unit [0][0] at (296, 14) is found; with 0 it is
        // skipped.
        assertArrayEquals(new int[]{0, 0}, (int[]) call(game, "findUnitAt", new int[]{296, 14}, 0, 1));
        // Setting attrs[1] on units[0][0] makes the cell of unit [2][0], refused above, standable.
        // The flag is reset in finally because the unit belongs to the live game.
        GameCanvas.units[0][0].attrs[1] = 1;
        try {
            assertEquals("a hidden unit passes", true, call(game, "canStandOn", new int[]{294, 16}, 0, 0));
        } finally {
            GameCanvas.units[0][0].attrs[1] = 0;
        }
    }

    @Test
    public void isoScreenRoundTripAndStepsOfAThirdCell() {
        int[] p = new int[2];
        for (int a = 0; a < 24; a++) {
            // b runs from a + 1 to 47 - a, so screen x, (b - a) * 12, stays positive and a + b
            // stays under 48.
            for (int b = a + 1; b < 48 - a; b++) {
                int[] s = ui.isoToScreen(new int[]{288 + a, b});
                assertArrayEquals(new int[]{(b - a) * 12, (a + b) * 6}, s);
                ui.isoFromScreen(s[0], s[1], p);
                assertArrayEquals(new int[]{288 + a, b}, p);
                // A cell is 12 by 6 pixels per step, so +8, +4 is two thirds of a step. For a = 0,
                // b = 1, the cell draws at (12, 6) and (20, 10) still maps back to (288, 1).
                ui.isoFromScreen(s[0] + 8, s[1] + 4, p);
                assertArrayEquals("two thirds of a step still on the cell", new int[]{288 + a, b}, p);
                // -12, +6 is one step along a: (0, 12) is where (289, 1) draws.
                ui.isoFromScreen(s[0] - 12, s[1] + 6, p);
                assertArrayEquals(new int[]{289 + a, b}, p);
            }
        }
    }

    @Test
    public void shippedPacksReadThroughOpenChunk() throws Exception {
        // The third argument is a byte count and the fourth the bytes per value: 8 bytes of 2 give
        // 4 ints, and 7 bytes of 1 give 7.
        assertArrayEquals(new int[]{16, 150, 8, 1}, ui.readIntArray(2, 3, 8, 2));
        assertArrayEquals(new int[]{1, 0, 0x22, 1, 4, 12, 12}, ui.readIntArray(0, 1, 7, 1));
        assertEquals("古玉佩", ui.readStringAt(3, 5));
        assertEquals("雷霆万钧", ui.readStringAt(1, 1));
        assertTrue(ui.readStringAt(4, 1).startsWith("024A3A"));
        // The map chunk opens with a two-byte value skipped here, followed by the little-endian
        // values 10 and 20.
        InputStream map = ui.openChunk(262401, 1);
        ui.readLittleEndian(map, 2);
        assertEquals(10, ui.readLittleEndian(map, 2));
        assertEquals(20, ui.readLittleEndian(map, 2));
        InputStream script = ui.openChunk(327938, 3);
        assertEquals(21, ui.readLittleEndian(script, 1));
        InputStream sprite = ui.openChunk(196864, 7);
        ui.readLittleEndian(sprite, 2);
        assertEquals(7, ui.readLittleEndian(sprite, 1));
        assertEquals(176, ui.loadImage(4, 3).getWidth());
        assertEquals(48, ui.loadImage(131073, 0).getHeight());
    }

    /** A stream that hands out one byte a read and skips one byte a call, as a stream may. */
    static InputStream trickle(InputStream in) {
        return new java.io.FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Capping len at 1 means a reader that makes one read per buffer gets a single
                // byte. FilterInputStream.read(byte[]) routes through this method, so it is capped
                // too, and only readers that loop until the count is met pass.
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws java.io.IOException {
                // skip may move fewer bytes than asked, so callers must loop on its return value.
                return super.skip(Math.min(n, 1));
            }
        };
    }

    @Test
    public void chunksAreReadWholeFromAStreamThatHandsOutLittleAtATime() {
        // Every chunk this reader opens trickles, and the values must match the ones the previous
        // test read through the plain reader.
        ResourceMenu slow = new ResourceMenu(game) {
            public InputStream openChunk(int chunkId, int index) {
                return trickle(super.openChunk(chunkId, index));
            }
        };
        assertEquals(176, slow.loadImage(4, 3).getWidth());
        assertArrayEquals(new int[]{16, 150, 8, 1}, slow.readIntArray(2, 3, 8, 2));
        InputStream data = trickle(RulesTest.class.getResourceAsStream("/data.pak"));
        // This walks by hand the steps openChunk takes; the first byte must be the same 21 read
        // through openChunk(327938, 3).
        slow.skipEntry(data, 2); // the scripts, as openChunk finds script 3
        slow.readLittleEndian(data, 2);
        slow.findEntry(data, 3);
        assertEquals(21, slow.readLittleEndian(data, 1));
        // The map-0 walkable array is kept, and the slow reader is swapped into game.ui for
        // loadMap. The finally puts back the shared ui so later tests read at full speed.
        byte[] walkable = (byte[]) get(game, "walkable");
        set(game, "ui", slow);
        try {
            call(game, "loadMap", 0);
        } finally {
            set(game, "ui", ui);
        }
        assertArrayEquals(walkable, (byte[]) get(game, "walkable"));
    }

    /** LZ bits, least significant first. */
    static class Bits {
        byte[] b = new byte[8000];
        int n;

        Bits put(int v, int bits) {
            // Bit n goes to byte n >> 3 at position n & 7, so values pack least significant bit
            // first across byte edges. 8000 bytes hold 64000 bits, above the 36923 the long input
            // needs: a 16-bit header, 4097 nine-bit literals and two 17-bit references.
            for (int i = 0; i < bits; i++, n++) b[n >> 3] |= ((v >> i) & 1) << (n & 7);
            return this;
        }
    }

    @Test
    public void decompressLzLiteralsAndBackReferencesNearAndFar() {
        // The 16-bit header is the output size: 4097 literals plus 5 plus 10 copied bytes make
        // 4112, and "abcabc" below has 6.
        Bits in = new Bits().put(4112, 16);
        // A literal is a 0 flag and 8 bits. The values i % 251 vary, so a copy from the wrong
        // place shows.
        for (int i = 0; i < 4097; i++) in.put(0, 1).put(i % 251, 8);
        // A reference is a 1 flag, a 4-bit length code and a 12-bit offset. The lengths used here
        // are two more than the code: 3 gives 5, 8 gives 10, and 1 gives 3.
        in.put(1, 1).put(3, 4).put(8, 12);             // 5 bytes from 10 (4097 - 0xfff + 8)
        in.put(1, 1).put(8, 4).put(100, 12);           // far past 0xfff: 10 bytes from 4102 - 0xfff + 100
        byte[] out = (byte[]) call(ui, "decompressLz", (Object) in.b);
        for (int i = 0; i < 4097; i++) assertEquals((byte) (i % 251), out[i]);
        for (int i = 0; i < 5; i++) assertEquals((byte) (10 + i), out[4097 + i]);
        // The source of the far copy lies in the literal run, so the expected bytes are read from
        // out itself.
        for (int i = 0; i < 10; i++) assertEquals(out[4102 - 0xfff + 100 + i], out[4102 + i]);
        Bits near = new Bits().put(6, 16);
        // At position 3, an offset of 0 copies from the start, giving "abc" again.
        near.put(0, 1).put('a', 8).put(0, 1).put('b', 8).put(0, 1).put('c', 8).put(1, 1).put(1, 4).put(0, 12);
        assertEquals("abcabc", new String((byte[]) call(ui, "decompressLz", (Object) near.b), 0, 6));
    }

    @Test
    public void downloadPackStoresFiveFilesAndTheVersionOrAnswersSizeAndFailure() throws Exception {
        byte[] pack = Files.readAllBytes(Paths.get("target/pack/1.src4"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", packPort), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestURI().getPath().equals("/1.src4") ? pack : new byte[100];
            x.sendResponseHeaders(200, body.length);
            // Writing half the body and then pausing 300 ms makes the download see a short read
            // and wait for the rest.
            x.getResponseBody().write(body, 0, body.length / 2); // the body arrives in two parts
            x.getResponseBody().flush();
            sleep(300);
            x.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            x.close();
        });
        server.start();
        try {
            // Any path other than /1.src4 gets 100 zero bytes, which downloadPack answers with 1
            // as too small; the real pack then gives 0.
            assertEquals("a pack under 5 KiB", 1, ui.downloadPack(2));
            assertEquals(0, ui.downloadPack(1));
        } finally {
            server.stop(0);
        }
        RecordStore rs = RecordStore.openRecordStore("down", false);
        assertEquals(6, rs.getNumRecords());
        for (int i = 0; i < 5; i++) {
            // Each 16-bit entry of the head table is counted from the end of that entry: if bytes
            // 0 and 1 hold 10, file 0 starts at 2 + 10 = 12. There, a 16-bit size precedes the
            // file's bytes.
            int at = 2 * (i + 1) + (pack[2 * i] & 0xff) + ((pack[2 * i + 1] & 0xff) << 8);
            int size = (pack[at] & 0xff) + ((pack[at + 1] & 0xff) << 8);
            assertArrayEquals("file " + i, java.util.Arrays.copyOfRange(pack, at + 2, at + 2 + size), rs.getRecord(i + 1));
        }
        // Record 6 holds the pack number.
        assertArrayEquals(new byte[]{1}, rs.getRecord(6));
        rs.closeRecordStore();
        // The server is already stopped, so 0 here can only come from the stored records.
        assertEquals("already stored, no server needed", 0, ui.downloadPack(1));
        assertEquals("no server", -1, ui.downloadPack(3));
        // the pack's own chunks: numbers past the jar's
        InputStream map = ui.openChunk(262401, 20);
        ui.readLittleEndian(map, 2);
        assertEquals(10, ui.readLittleEndian(map, 2));
        assertEquals(21, ui.readLittleEndian(ui.openChunk(327938, 102), 1));
        InputStream sprite = ui.openChunk(196864, 16);
        ui.readLittleEndian(sprite, 2);
        assertEquals(8, ui.readLittleEndian(sprite, 1));
        assertEquals(48, ui.loadImage(131073, 61).getHeight());
        assertEquals(72, ui.loadImage(65536, 8).getWidth());
    }

    @Test
    public void saveAndLoadRoundTripAndEmptyStore() throws Exception {
        try {
            // Deleting first makes the empty case hold whatever earlier tests saved.
            RecordStore.deleteRecordStore("rc");
        } catch (Exception e) {
            // nothing saved yet
        }
        assertEquals("nothing saved", 1, call(game, "loadGame"));
        SpriteAnimator extra = new SpriteAnimator(ui, 2, 3, 300, 20, 1, 0, "客", GameCanvas.unitImages);
        // The guest is appended at index unitCounts[2], so with map 0's 4 units of side 2 it lands
        // at index 4 and the count becomes 5, as checked after loading.
        GameCanvas.units[2][GameCanvas.unitCounts[2]++] = extra;
        set(game, "gold", 321);
        ((int[]) get(game, "counters"))[4] = 9;
        ((int[][]) get(game, "scriptTriggers"))[3] = new int[]{4, 1, 0, 300, 25};
        hero().attrs[6] = 42;
        hero().skillIds[0] = 1;
        hero().skillCount = 1;
        call(game, "addItem", 5, 3);
        set(game, "exitText", "关");
        set(game, "exitsOpen", false);
        // saveGame and loadGame both answer 0 on success; the 1 from loadGame above meant an empty
        // store.
        assertEquals(0, call(game, "saveGame", -1));
        set(game, "gold", 0);
        GameCanvas.unitCounts[2]--;
        ((int[]) get(game, "counters"))[4] = 0;
        ((int[][]) get(game, "scriptTriggers"))[3] = new int[5];
        call(game, "removeItem", 5, 3);
        set(game, "exitsOpen", true);
        assertEquals(0, call(game, "loadGame"));
        assertEquals(321, get(game, "gold"));
        assertEquals(5, GameCanvas.unitCounts[2]);
        assertEquals("客", GameCanvas.units[2][4].title);
        assertEquals(9, ((int[]) get(game, "counters"))[4]);
        assertArrayEquals(new int[]{4, 1, 0, 300, 25}, ((int[][]) get(game, "scriptTriggers"))[3]);
        assertEquals(42, hero().attrs[6]);
        assertEquals(1, hero().skillCount);
        assertEquals(1, hero().skillIds[0]);
        assertEquals("侠女", GameCanvas.units[0][1].title);
        byte[][] inv = (byte[][]) get(game, "inventory");
        assertArrayEquals(new byte[]{5, 3}, inv[(Integer) get(game, "inventoryCount") - 1]);
        assertEquals("关", get(game, "exitText"));
        assertEquals(false, get(game, "exitsOpen"));
        assertEquals(4096, GameCanvas.state);
    }

    @Test
    public void spriteFramesStepWrapMirrorAndTurn() {
        SpriteAnimator s = unit(1, 4);
        assertEquals(1, s.frameSetIndex);
        s.selectFrameSet(2);
        assertEquals(0, s.frameIndex);
        assertEquals(1, s.advanceFrame());
        assertEquals(2, s.advanceFrame());
        assertEquals("wraps after three frames", 0, s.advanceFrame());
        assertArrayEquals(new byte[]{12, 38, 12, 2}, s.frameBounds);
        // frameBox is the live array inside the sprite, so the later reads of box[4] see each
        // change.
        byte[] box = (byte[]) get(s, "frameBox");
        // setDirection answers the direction held before the call: 1 at start, then 0, and 3 for
        // -1, which leaves attrs[0] at 3.
        assertEquals(1, s.setDirection(0, false));
        assertEquals(0, s.frameSetIndex);
        assertEquals(12, box[4]);
        assertEquals(0, get(s, "drawFlags"));
        s.advanceFrame();
        assertEquals(1, s.frameIndex);
        assertEquals(0, s.setDirection(2, false));
        assertEquals("same parity keeps the frame", 1, s.frameIndex);
        s.advanceFrame();
        assertEquals("mirrored: the x offset from byte 6", 60, box[4]);
        // 8192 is FLIP_HORIZONTAL in DirectGraphics, the mirror used for direction 2.
        assertEquals(8192, get(s, "drawFlags"));
        s.setDirection(2, true);
        assertEquals("forced: back to frame 0", 0, s.frameIndex);
        s.setDirection(3, false);
        assertEquals(1, s.frameSetIndex);
        assertEquals(3, s.setDirection(-1, false));
        assertEquals(3, s.attrs[0]);
    }
}
