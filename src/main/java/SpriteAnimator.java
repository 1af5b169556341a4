/*
 * Loads a unit's animation frames from a resource chunk, tracks its facing, frame and map
 * position, and draws the current frame through per-region clipping. The constructor reads the
 * image index and frame sets, then selectFrameSet and advanceFrame fill frameBox, drawFlags and
 * frameBounds, which drawAt and isOnScreen read afterwards. Facing parity picks the frame set and
 * facings 2 and 3 draw mirrored, so direction changes go through setDirection and selectFrameSet
 * to keep these in step. Static helpers build monsters with pack-scaled stats and drop unit images
 * that no counted unit still references.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {
    /**
     * Slot in the shared image array, read from the chunk; stays -1 until the constructor runs.
     */
    public int imageIndex = -1;
    public Image image = null;
    //帧集合:[集合][帧][4个区域，每个区域7字节]
    public byte[][] frameSets = null;
    //帧集合索引
    public int frameSetIndex = 0;
    public byte[] currentFrames = null;
    //帧索引
    public int frameIndex = 0;
    /**
     * Copy of the current frame's four 7-byte regions, mirrored when facing is 2 or 3; drawAt
     * reads only this copy.
     */
    private byte[] frameBox = new byte[28];
    /**
     * Either 0 or FLIP_HORIZONTAL, recomputed by every advanceFrame call.
     */
    private int drawFlags = 0;
    /**
     * Per-byte maximum of bytes 0 to 3 over all four regions, giving the frame's left, top, right
     * and bottom extents around pos.
     */
    public byte[] frameBounds = new byte[4];
    public ResourceMenu owner = null;
    public int spriteId;
    //等量梯形坐标
    public int[] cell = null;
    //绘制基准点坐标
    public int[] pos = null;
    /*
    attrs:
    0	朝向	方向0-3
    1	状态
    11	无为-1
    14-17	初始为-1
     */
    public int[] attrs;
    public int npcKind;
    public int[][] patrol = null;
    public int patrolCorner = 0;
    public String dialog = null;
    public byte[] shopItems = null;
    public int[] monsterIds = null;
    public int[] battleCamera = null;
    public int condition = 0;
    public byte[] skillIds = null;
    public int skillCount = 0;
    public String title = "";
    public int savedFacing = 0;

    public SpriteAnimator(ResourceMenu owner, int group, int spriteId, int x, int y, int facing, int state, String title, Image[] images) {
        this.owner = owner;
        this.spriteId = spriteId;
        // Chunk layout: two skipped bytes, the image index, the set count, then for each set a
        // frame count followed by 28 bytes per frame.
        InputStream stream = this.owner.openChunk(196864, spriteId);
        this.owner.readLittleEndian(stream, 2);
        imageIndex = this.owner.readLittleEndian(stream, 1);
        // An image is loaded only when its slot is empty, so sprites sharing an index reuse one
        // Image.
        if (images[imageIndex] == null) {
            images[imageIndex] = this.owner.loadImage(65536, imageIndex);
        }
        image = images[imageIndex];
        int frameSetCount = this.owner.readLittleEndian(stream, 1);
        frameSets = new byte[frameSetCount][];

        for (int f = 0; f < frameSetCount; f++) {
            int setFrames = this.owner.readLittleEndian(stream, 1);
            frameSets[f] = new byte[setFrames * 4 * 7];
            byte[] bytes = frameSets[f];
            for (int fr = 0; fr < setFrames; fr++) {
                for (int k = 0; k < 28; k++) {
                    bytes[fr * 4 * 7 + k] = (byte) this.owner.readLittleEndian(stream, 1);
                }
            }
        }
        this.attrs = new int[18];
        this.attrs[14] = -1;
        this.attrs[15] = -1;
        this.attrs[16] = -1;
        this.attrs[17] = -1;
        this.title = title;
        skillIds = new byte[20];
        cell = new int[]{x, y};
        // Screen position is derived from the cell here; move later updates pos first and
        // recomputes cell from it.
        pos = this.owner.isoToScreen(cell);
        this.attrs[0] = facing;
        this.attrs[1] = state;
        this.attrs[11] = -1;
        // Even facings use set 0 and odd facings set 1; this call also fills frameBox and
        // frameBounds for frame 0.
        selectFrameSet(facing & 1);
        condition = 4096;
        // Only group 2 gets a patrol array, so patrol stays null for other groups.
        if (group == 2) {
            npcKind = 3;
            patrol = new int[4][2];
        }
        System.gc();
    }

    public int advanceFrame() {
        int flip = this.attrs[0] >= 2 ? 1 : 0;
        frameIndex++;

        // Frame count is the set length divided by 28; wrapping to 0 is also what turns a
        // frameIndex of -1 into frame 0.
        if (frameIndex >= currentFrames.length / 28) {
            frameIndex = 0;
        }

        System.arraycopy(currentFrames, frameIndex * 4 * 7, frameBox, 0, 28);

        //朝向2、3时水平翻转：交换左右边界
        if (flip!=0) {
            for (int j = 0; j < 4; j++) {
                byte tmp = frameBox[j * 7 + 0];
                frameBox[j * 7 + 0] = frameBox[j * 7 + 2];
                frameBox[j * 7 + 2] = tmp;
                // Byte 4 takes the value of byte 6, so the mirrored image offset comes from byte
                // 6.
                frameBox[j * 7 + 4] = frameBox[j * 7 + 6];
            }
            drawFlags = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            drawFlags = 0;
        }
        System.arraycopy(frameBox, 0, frameBounds, 0, 4);

        // Comparisons are on signed bytes, so stored values above 127 count as negative extents.
        for (int j = 0; j < 4; j++) {
            for (int k = 1; k < 4; k++) {
                if (frameBounds[j] < frameBox[k * 7 + j]) {
                    frameBounds[j] = frameBox[k * 7 + j];
                }
            }
        }

        return frameIndex;
    }

    public void drawAt(Graphics graphics, int dx, int dy) {
        int[] screen = {pos[0], pos[1]};
        screen[0] -= dx;
        screen[1] -= dy;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        // For example pos (100,50), dx 20, dy 10 and region bytes 10,20,12,4 clip to x 70, y 20,
        // width 22, height 24.
        for (int k = 0; k < 4; k++) {
            graphics.setClip(
                    screen[0] - frameBox[k * 7 + 0],
                    screen[1] - frameBox[k * 7 + 1],
                    frameBox[k * 7 + 0] + frameBox[k * 7 + 2],
                    frameBox[k * 7 + 1] + frameBox[k * 7 + 3]
            );
            directGraphics.drawImage(
                    image,
                    screen[0] - frameBox[k * 7 + 4],
                    screen[1] - frameBox[k * 7 + 5],
                    0,
                    drawFlags
            );
        }

        // Restores a full-screen clip so later drawing is not confined to the last region.
        graphics.setClip(0, 0, owner.width, owner.height);
    }

    public void drawPreview(Graphics graphics, int x, int y) {
        int[] saved = {pos[0], pos[1]};
        int oldFrameSet = frameSetIndex;
        int oldFrame = frameIndex;
        int oldDir = attrs[0];
        // The preview always shows set 1 unflipped; starting at 0, advanceFrame lands on frame 1,
        // or on frame 0 for a one-frame set.
        this.frameSetIndex = 1;
        currentFrames = frameSets[this.frameSetIndex];
        this.attrs[0] = 1;
        this.frameIndex = 0;
        advanceFrame();
        pos[0] = x;
        pos[1] = y;
        drawAt(graphics, 0, 0);
        System.arraycopy(saved, 0, pos, 0, 2);
        this.frameSetIndex = oldFrameSet;
        currentFrames = frameSets[this.frameSetIndex];
        // Stepping back one lets advanceFrame land on the saved frame and rebuild frameBox,
        // frameBounds and drawFlags for the restored facing.
        this.frameIndex = oldFrame - 1;
        this.attrs[0] = oldDir;
        advanceFrame();
    }

    public int setDirection(int dir, boolean force) {
        int oldDir = this.attrs[0];
        if (dir >= 0) {
            // Switching between 0 and 2, or 1 and 3, keeps the set and current frame; only the
            // flip changes at the next advanceFrame.
            if ((dir & 1) != (this.attrs[0] & 1) || force) {
                this.attrs[0] = dir;
                selectFrameSet(dir & 1);
            }
            this.attrs[0] = dir;
        }
        return oldDir;
    }

    public void selectFrameSet(int set) {
        // A negative set keeps the current set but still restarts it at frame 0.
        if (set >= 0) {
            this.frameSetIndex = set;
        }
        currentFrames = frameSets[this.frameSetIndex];
        this.frameIndex = -1;
        advanceFrame();
    }

    public void move(int dir) {
        setDirection(dir, false);
        // A negative dir leaves the facing unchanged, so the sprite steps along its current
        // facing; each step is 4 across and 2 vertically, e.g. facing 3 moves (100,50) to
        // (104,52).
        switch (this.attrs[0]) {
            case 0:
                pos[0] -= 4;
                pos[1] -= 2;
                break;
            case 1:
                pos[0] -= 4;
                pos[1] += 2;
                break;
            case 2:
                pos[0] += 4;
                pos[1] -= 2;
                break;
            case 3:
                pos[0] += 4;
                pos[1] += 2;
                break;
            default:
                break;
        }
        // This keeps cell in step with the new screen position.
        owner.isoFromScreen(pos[0], pos[1], cell);
        advanceFrame();
    }

    //判断人物是否处在画面中
    public boolean isOnScreen(int camX, int camY) {
        // For example pos x 100, right extent 12, camX 112 gives 0, which is not greater than 0,
        // so the sprite counts as off screen.
        return pos[0] + frameBounds[2] - camX > 0
                && pos[0] - frameBounds[0] - camX < owner.width
                && pos[1] + frameBounds[3] - camY > 0
                && pos[1] - frameBounds[1] - camY < owner.height;
    }

    public static SpriteAnimator createMonster(int spriteId, ResourceMenu resources, Image[] images) {
        // Group 1 skips the patrol array; facing 2 selects set 0 drawn mirrored.
        SpriteAnimator monster = new SpriteAnimator(
                resources,
                1,
                spriteId,
                0,
                0,
                2,
                0,
                "怪物",
                images
        );
        int pack = ResourceMenu.currentPack;
        int tick = GameCanvas.tick;
        // Stats grow with the pack number squared. For example, pack 2 gives 11, 8 and 7.
        monster.attrs[6] = 7 + pack * pack;
        monster.attrs[8] = 4 + pack * pack;
        monster.attrs[9] = 3 + pack * pack;
        // Odd ticks leave attrs[11] at -1, the same value the constructor sets.
        if ((tick & 1) == 0) {
            // For example, pack 5 and tick 6 give 1 + 1 = 2.
            monster.attrs[11] = pack / 4 + (tick >> 1) % 2;
        } else {
            monster.attrs[11] = -1;
        }

        return monster;
    }

    public static void freeUnusedImages() {
        Image[] unitImages = GameCanvas.unitImages;
        SpriteAnimator[][] units = GameCanvas.units;
        int[] unitCounts = GameCanvas.unitCounts;

        for (int i = 0; i < unitImages.length; i++) {
            if (unitImages[i] != null) {
                int unused = 1;
                //遍历各类单位，检查是否仍在使用该图片
                for (int type = 0; type <= 2; type++) {
                    for (int k = 0; k < unitCounts[type]; k++) {
                        if (units[type][k].image == unitImages[i]) {
                            unused = 0;
                            break;
                        }
                    }
                }

                // Clearing the slot drops this array's reference, and the constructor loads an
                // image into any empty slot of the array it is given.
                if (unused != 0) {
                    unitImages[i] = null;
                    System.gc();
                }
            }
        }
    }
}
