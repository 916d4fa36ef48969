/*
 * Plays frame-timed sprite animations read from packed binary resources and draws them through the
 * engine's render target. Static readers parse each resource into nested arrays: timing tables,
 * per-frame rectangles and draw commands. Referenced images are decoded into a shared,
 * reference-counted slot table, so an image, palette and scale combination is decoded once and
 * reused. An instance takes those arrays through either argument constructor, which counts its
 * slot references; play, setFrame, update and step then move a frame index and elapsed time along
 * the current animation's durations. draw replays the current frame's commands directly or, when
 * tint, scale, origin or repeat settings require it, renders them into an offscreen image and
 * blits that. loadPalettes must run before any palette-indexed image is decoded, since decodeImage
 * reads the palettes table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
    public int originX, originY;

    public int anchorX, anchorY;

    public int flags;

    /**
     * Each animation is an Object[6]: [0] per-frame durations, [1] per-frame start times, [2]
     * per-frame link indices (only when there is more than one frame), [3] int[5] of offset x,
     * offset y, width, height and total duration, [4] boolean[2] of loop flag and cache flag, [5]
     * the frames. Each frame is an Object[4]: [0] draw commands, [1] lazily created cached buffer,
     * [2] rectangles, [3] the owning animation.
     */
    private Object[][] frames;

    /**
     * Holds the whole current animation (an element of frames), not a single frame; frameIndex
     * selects within it.
     */
    private Object[] currentFrame;

    private int frameIndex;

    /**
     * Milliseconds elapsed inside the current frame; update keeps it below that frame's duration
     * unless playback has finished.
     */
    private int frameTime;

    /**
     * When true, a single update advances at most one frame, because the leftover time is dropped
     * on each advance.
     */
    private boolean holdFrame;

    /**
     * -2 takes looping from the animation's own flag, -1 loops forever, and a positive value is
     * the number of passes to play.
     */
    private int mode;

    /**
     * Counts remaining passes; 0 means finished, and a negative value never reaches 0, so playback
     * loops forever.
     */
    private int repeatCount;

    /**
     * Read by draw together with each animation's cache flag to choose a per-frame cached buffer
     * over a pooled one.
     */
    private static boolean useCache;

    /**
     * Offscreen buffers lent out during a draw call; draw moves each one back to freeBuffers when
     * it is done.
     */
    private static Vector inUseBuffers;

    private static Vector freeBuffers;

    /**
     * Single start time and link entry shared by every blank animation.
     */
    private static int[] emptyIndices;

    /**
     * Single endless duration shared by every blank animation, so a blank frame never advances.
     */
    private static int[] maxIndices;

    /**
     * One frame with empty rectangle and command arrays, shared by all animations read from
     * resource id -1.
     */
    private static Object[] blankFrame;

    private static int[][] emptyRows;

    private static int[][] emptyCollisions;

    /**
     * Scratch pair of slot index and transform flags, filled while a draw command is parsed and
     * then copied into it.
     */
    private static int[] cacheSlot;

    /**
     * Images loaded through loadCachedImage, keyed by a string ending in the resource id.
     */
    private static Hashtable imageCache;

    /**
     * Decoded images indexed by slot number; the parallel arrays below hold each slot's image id
     * (-1 when free), palette, scale key and reference count.
     */
    private static Vector imageSlots;

    /**
     * Number of non-linked draw commands that point at each slot; setFrames frees slots whose
     * count is zero.
     */
    private static short[] slotRefCounts;

    private static int[] slotKeys;

    private static byte[] slotFlags;

    /**
     * Scale key (scale minus one, shifted left by 8) that findSlot compares along with the image
     * id and palette.
     */
    private static short[] slotParams;

    /**
     * One ARGB table per palette, filled by loadPalettes and indexed by palette number in
     * decodeImage.
     */
    private static int[][] palettes;

    /**
     * Mode -2 lets each animation's own loop flag decide whether it repeats.
     */
    public AnimatedSprite(Object[][] frameData)
    {
        setFrames(frameData, -2);
    }

    /**
     * A false loop plays each animation once and then holds its last frame.
     */
    public AnimatedSprite(Object[][] frameData, boolean loop)
    {
        setFrames(frameData, loop ? -1 : 1);
    }

    /**
     * Leaves frames unset; play, draw and update need frames set by another constructor first.
     */
    public AnimatedSprite()
    {
    }

    /**
     * Replaces the animation set: the old set's cached frame buffers are dropped and its slot
     * references released before the new set's references are counted, so a slot shared by both
     * keeps a nonzero count only if the new set uses it. Ends by starting animation 0 with hold
     * enabled.
     */
    private void setFrames(Object[][] newFrames, int newMode)
    {
        if(frames != null)
        {
            // release the buffers and slot references of the previous animations
            int i = frames.length;
            while(--i >= 0)
            {
                Object[] animation = frames[i];
                int j = ((Object[][]) animation[5]).length;
                while(--j >= 0)
                {
                    Object[] frame = ((Object[][]) animation[5])[j];
                    if(frame[1] != null)
                        frame[1] = null;
                }
                // Frees nothing by itself; it only lowers the counts checked by the sweep below.
                adjustSlotRefs(animation, -1);
            }
            // free every image slot that is no longer referenced
            int slot = imageSlots.size();
            while(--slot >= 0)
            {
                // Only slots still holding an image are freed, and an empty slot is left alone.
                if(slotRefCounts[slot] == 0 && getSlot(slot) != null)
                {
                    imageSlots.setElementAt(null, slot);
                    // Marking the key -1 lets findSlot(-1, 0, 0) hand this slot to the next newly
                    // read image.
                    slotKeys[slot] = -1;
                }
            }
            frames = null;
        }
        frames = newFrames;
        int j = newFrames.length;
        while(--j >= 0)
            adjustSlotRefs(newFrames[j], 1);
        // Hold is turned on, so later update calls advance at most one frame each.
        play(0, newMode, true);
    }

    /**
     * Sum of all frame durations, or 0x7fffffff when any frame has a zero (endless) duration in
     * the resource.
     */
    public final int getTotalDuration()
    {
        return ((int[])currentFrame[3])[4];
    }

    /**
     * Linked frames share one frame object, so they return the same rectangle arrays.
     */
    public final int[][] getCurrentRects()
    {
        return (int[][]) getFrame(currentFrame, frameIndex)[2];
    }

    /**
     * Scans the first frame's rectangles from the end and returns the highest-indexed one whose
     * type is 0, or null when none has type 0.
     */
    public final int[] getAnchorRect()
    {
        Object frame[] = getFrame(currentFrame, 0);
        int i = ((int[][]) frame[2]).length;
        while(--i >= 0)
        {
            if(((int[][]) frame[2])[i][4] == 0)
                return ((int[][]) frame[2])[i];
        }
        return null;
    }

    /**
     * Adds delta to the elapsed time and advances through as many frames as it covers, wrapping at
     * the end and counting passes. Example with mode 1, three 100 ms frames and hold off: delta
     * 300 walks through frames 1 and 2, wraps, drops the pass count to 0, then parks on frame 2
     * with frameTime 99, and isFinished turns true.
     */
    public final void update(int delta)
    {
        // A negative delta only prints a stack trace; the update still proceeds with it.
        if(delta < 0)
            try
            {
                throw new IllegalArgumentException("negative delta not supported");
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        int duration = getDuration(currentFrame, frameIndex);
        frameTime += delta;
        while(frameTime >= duration)
        {
            frameTime -= duration;
            // Discarding the remainder stops the loop after this advance, because durations are
            // never zero once read.
            if(holdFrame)
                frameTime = 0;
            Object animation[] = currentFrame;
            int frameCount = ((Object[][])animation[5]).length;
            frameIndex++;
            if(frameIndex >= frameCount)
            {
                // Negative counts (endless looping) are left alone, so they never reach 0.
                if(repeatCount > 0)
                    repeatCount--;
                frameIndex = 0;
                if(repeatCount == 0)
                {
                    // Parking on the last frame with time one below its duration keeps later
                    // updates from going past it, because they re-enter and return here.
                    frameIndex = frameCount - 1;
                    frameTime = duration - 1;
                    return;
                }
            }
            duration = getDuration(currentFrame, frameIndex);
        }
    }

    /**
     * Draws the current frame at (x, y). It blits through an offscreen image when the render
     * target is tinted, scaled, offset or repeating and the frame's commands need it; otherwise it
     * replays the commands straight onto the target.
     */
    public final void draw(Graphics g, int x, int y)
    {
        GameEngine.getRenderTarget().setGraphics(g);
        RenderTarget rendertarget = GameEngine.getRenderTarget();
        int tint = rendertarget.getTint();
        Object animation[] = currentFrame;
        // Absolute time in the animation, used by drawFrame to find the frame again from start
        // times. Example: starts 0, 100, 150, frameIndex 1 and frameTime 30 give 130, which falls
        // in frame 1.
        int time = ((int[])animation[1])[frameIndex] + frameTime;
        // nothing to draw while fully transparent
        if((tint & 0xff000000) == 0)
            return;
        Object frame[] = getFrame(animation, frameIndex);
        int offsetX = ((int[])animation[3])[0];
        int offsetY = ((int[])animation[3])[1];
        boolean singleImage = false;
        int transform = 0;
        boolean needsBuffer = false;
        Object buffer[] = null;
        // 0xff808080 is treated as the neutral tint and 1024 as unit scale; with default settings
        // the command scan is skipped.
        if(rendertarget.getTint() != 0xff808080 || rendertarget.getScaleX() != 1024 || rendertarget.getScaleY() != 1024 || rendertarget.getOriginX() != 0 || rendertarget.getOriginY() != 0 || rendertarget.getRepeatX() > 1 || rendertarget.getRepeatY() > 1)
        {
            int commands[][] = (int[][])frame[0];
            int count = commands.length;
            // Repeating always needs an offscreen image, whatever the commands are.
            if(rendertarget.getRepeatX() > 1 || rendertarget.getRepeatY() > 1)
                needsBuffer = true;
            for(int i = 0; i < count; i++)
            {
                int command[] = commands[i];
                switch(command[0])
                {
                case 1:
                    // a lone image can be drawn straight from its slot
                    if(count == 1)
                    {
                        singleImage = true;
                        // Negating the command position means the later draw at -offset puts the
                        // image exactly at its command position relative to (x, y).
                        offsetX = -command[1];
                        offsetY = -command[2];
                        buffer = getSlot(command[3]);
                        int imageFlags = command[4];
                        if((imageFlags & 1) != 0)
                            transform = 1;
                        if((imageFlags & 2) != 0)
                            transform |= 2;
                    }
                    break;

                // A type 5 command forces buffering only when its two last values differ and the
                // target has a nonzero x origin.
                case 5:
                    if(command[4] != command[5] && rendertarget.getOriginX() != 0)
                        break;
                    continue;

                // Types 7 and 9 always force buffering; every other unlisted type is ignored.
                case 7:
                case 9:
                    break;

                default:
                    continue;
                }
                // Reached only by a break in the switch; setting i to count ends the scan once one
                // command decides.
                needsBuffer = true;
                i = count;
            }
        }
        // Any non-neutral tint forces buffering even when the command scan found nothing.
        if(tint != 0xff808080)
            needsBuffer = true;
        if(!needsBuffer)
        {
            drawFrame(animation, x, y, time);
            return;
        }
        // The animation's second flag is set true when it is read, so caching normally depends on
        // useCache alone.
        boolean cached = useCache && ((boolean[])animation[4])[1];
        if(!singleImage)
        {
            int width = frameWidth(animation);
            int height = frameHeight(animation);
            if(!cached)
            {
                // The pools are created on the first pooled draw.
                if(inUseBuffers == null)
                {
                    inUseBuffers = new Vector();
                    freeBuffers = new Vector();
                }
                boolean found = false;
                Object pooled[] = null;
                int i = freeBuffers.size();
                while(--i >= 0)
                {
                    pooled = (Object[]) freeBuffers.elementAt(i);
                    // Clearing the clip first makes getBufferWidth and getBufferHeight report the
                    // full image size for the fit test.
                    setBufferSize(pooled, 0, 0);
                    if(width <= getBufferWidth(pooled) && height <= getBufferHeight(pooled))
                    {
                        freeBuffers.removeElementAt(i);
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    Object created[] = new Object[5];
                    // New pool buffers get 20% headroom so slightly larger frames can reuse them;
                    // for example a 50 by 40 frame gets a 60 by 48 image.
                    createBuffer(created, (width * 12) / 10, (height * 12) / 10);
                    pooled = created;
                }
                // A larger pooled image is clipped down to the exact frame size.
                if(width != ((Image)pooled[2]).getWidth() || height != getBufferHeight(pooled))
                    setBufferSize(pooled, width, height);
                inUseBuffers.addElement(pooled);
                buffer = pooled;
            } else
            {
                // The cached buffer lives on the frame object and is sized for the whole
                // animation; linked frames share it because they share the frame object.
                if(frame[1] == null)
                {
                    Object parent[] = (Object[])frame[3];
                    int bufferWidth = frameWidth(parent);
                    int bufferHeight = frameHeight(parent);
                    Object created[] = new Object[5];
                    createBuffer(created, bufferWidth, bufferHeight);
                    frame[1] = created;
                }
                buffer = (Object[])frame[1];
            }
            // Renders into the buffer with a fresh state (pushed, then popped afterwards) at the
            // animation's offsets, which the blit below undoes by drawing at the negated offsets.
            if(!rendertarget.isBufferActive(buffer))
            {
                rendertarget.pushState();
                int depth = rendertarget.getStateDepth();
                rendertarget.resetState();
                rendertarget.restoreState(depth);
                rendertarget.setBuffer(buffer, width, height);
                rendertarget.translate(0, 0);
                rendertarget.bindBuffer(buffer);
                drawFrame(animation, offsetX, offsetY, time);
                rendertarget.popState();
            }
        }
        int translateX = rendertarget.getTranslateX();
        int translateY = rendertarget.getTranslateY();
        rendertarget.translate(x, y);
        // Translation is set to (x, y) for the blit and then restored to its earlier value.
        rendertarget.drawImage(buffer, -offsetX, -offsetY, transform, Graphics.TOP | Graphics.LEFT);
        rendertarget.translate(translateX, translateY);
        // Pooled buffers go back to the free pool right after use; single images and cached
        // buffers are never pooled.
        if(!cached && !singleImage)
        {
            inUseBuffers.removeElement(buffer);
            freeBuffers.addElement(buffer);
        }
    }

    /**
     * Selects an animation by index and restarts it at frame 0; newMode follows the rules of the
     * mode field and hold sets holdFrame.
     */
    public final void play(int index, int newMode, boolean hold)
    {
        currentFrame = frames[index];
        mode = newMode;
        holdFrame = hold;
        setFrame(0);
    }

    /**
     * Matches by identity and assumes the current animation is one of frames; otherwise the index
     * runs past the end of the array.
     */
    public final int getAnimationIndex()
    {
        int i;
        for(i = 0; currentFrame != frames[i]; i++);
        return i;
    }

    public final int getAnimationCount()
    {
        return frames.length;
    }

    /**
     * Resets elapsed time and the pass count. Mode -2 resolves to 1 pass, or to -1 (endless) when
     * the animation's loop flag is set.
     */
    public final void setFrame(int index)
    {
        frameIndex = index;
        repeatCount = mode;
        if(mode == -2)
        {
            repeatCount = 1;
            if(((boolean[])currentFrame[4])[0])
                repeatCount = -1;
        }
        frameTime = 0;
    }

    public final int getFrameIndex()
    {
        return frameIndex;
    }

    /**
     * True only once a counted repeat has run out; endless playback never finishes.
     */
    public final boolean isFinished()
    {
        if(repeatCount == 0)
            return true;
        return false;
    }

    public final int getOffsetX()
    {
        return ((int[])currentFrame[3])[0];
    }

    public final int getOffsetY()
    {
        return ((int[])currentFrame[3])[1];
    }

    public final int getFrameWidth()
    {
        return ((int[])currentFrame[3])[2];
    }

    public final int getFrameHeight()
    {
        return ((int[])currentFrame[3])[3];
    }

    /**
     * Returns the decoded Image element of the cached buffer array.
     */
    public static Image loadImage(int resourceId)
    {
        return (Image) loadCachedImage(resourceId, 0, 1024)[2];
    }

    public static Object[][] loadAnimation(int resourceId)
    {
        return readAnimations(new int[] {
            resourceId
        });
    }

    public static Object[][] loadAnimations(int resourceIds[])
    {
        return readAnimations(resourceIds);
    }

    /**
     * Restarts at frame 0 and advances by delta with hold temporarily off, so a large delta can
     * move through several frames at once, for example to jump to a given time.
     */
    public final void step(int delta)
    {
        setFrame(0);
        boolean flag = holdFrame;
        holdFrame = false;
        update(delta);
        holdFrame = flag;
    }

    private static int frameWidth(Object frame[])
    {
        return ((int[]) frame[3])[2];
    }

    private static int frameHeight(Object frame[])
    {
        return ((int[]) frame[3])[3];
    }

    /**
     * Durations are stored as ints; an endless frame holds 0x7fffffff.
     */
    private static int getDuration(Object frame[], int index)
    {
        return ((int[]) frame[0])[index];
    }

    /**
     * Draws the frame active at the given animation time, offset by (x, y), by replaying its
     * commands, and then restores the earlier translation.
     */
    private static void drawFrame(Object frame[], int x, int y, int time)
    {
        // find the last frame that starts at or before the given time
        int index;
        int i = ((int[]) frame[0]).length;
        while(true)
        {
            if(--i < 0)
            {
                index = -1;
                break;
            }
            if(time >= ((int[]) frame[1])[i])
            {
                index = i;
                break;
            }
        }
        // Start time 0 of the first frame matches any non-negative time, so the search finds a
        // frame for such times.
        Object keyFrame[] = ((Object[][]) frame[5])[index];
        RenderTarget rendertarget = GameEngine.getRenderTarget();
        int translateX = rendertarget.getTranslateX();
        int translateY = rendertarget.getTranslateY();
        rendertarget.translate(x, y);
        int count = ((int[][])keyFrame[0]).length;
        for(int k = 0; k < count; k++)
        {
            int command[] = ((int[][]) keyFrame[0])[k];
            int type = command[0];
            // Type 1 draws a slot image; bit 1 of its flags sets transform 1 and bit 2 adds 2.
            if(type == 1)
            {
                int imageX = command[1];
                int imageY = command[2];
                int slot = command[3];
                int transform = 0;
                Object image[] = getSlot(slot);
                int imageFlags = command[4];
                if((imageFlags & 1) != 0)
                    transform = 1;
                if((imageFlags & 2) != 0)
                    transform |= 2;
                rendertarget.drawImage(image, imageX, imageY, transform, Graphics.TOP | Graphics.LEFT);
            } else
            {
                // Every non-image command sets the colour; type 4 also sets a clip rectangle and
                // type 5 a transform rectangle, while other types only change the colour.
                rendertarget.setColor(command[1]);
                if(type == 4)
                    rendertarget.setClipRect(command[2], command[3], command[4], command[5]);
                else
                if(type == 5)
                {
                    rendertarget.setTransformRect(command[2], command[3], command[4], command[5]);
                }
            }
        }

        rendertarget.translate(translateX, translateY);
    }

    private static Object[] getFrame(Object animation[], int frameIndex)
    {
        return ((Object[][]) animation[5])[frameIndex];
    }

    /**
     * A frame is linked when the animation has several frames and its link entry is not 255; it
     * then shares the frame object at that index instead of owning data.
     */
    private static boolean isLinked(Object animation[], int frameIndex)
    {
        if(((Object[][]) animation[5]).length > 1 && ((int[]) animation[2])[frameIndex] != 255)
            return true;
        return false;
    }

    /**
     * With loop true the frame gets shared empty rectangle and command arrays, as used for the
     * blank frame; otherwise the reader fills them.
     */
    private static void initFrame(Object frame[], boolean loop, Object parent[])
    {
        if(loop)
        {
            frame[2] = emptyRows;
            frame[0] = emptyCollisions;
        }
        frame[3] = parent;
    }

    /**
     * Buffers are Object[5]: [0] Graphics (mutable images only), [2] Image, [4] clip rectangle x,
     * y, width, height; a zero width or height means no clip.
     */
    private static void setImage(Object frame[], Image image)
    {
        frame[4] = new int[4];
        frame[2] = image;
        if(image.isMutable())
            frame[0] = image.getGraphics();
    }

    /**
     * Image.createImage(width, height) yields a mutable image, so a Graphics is always stored for
     * drawing into it.
     */
    private static void createBuffer(Object frame[], int width, int height)
    {
        frame[4] = new int[4];
        frame[2] = Image.createImage(width, height);
        frame[0] = ((Image)frame[2]).getGraphics();
    }

    /**
     * Records the clip size and applies it to the Graphics, or the full image bounds when the
     * width or height is zero.
     */
    private static void setBufferSize(Object frame[], int width, int height)
    {
        ((int[]) frame[4])[0] = 0;
        ((int[]) frame[4])[1] = 0;
        ((int[]) frame[4])[2] = width;
        ((int[]) frame[4])[3] = height;
        if(((Image)frame[2]).isMutable())
            if(hasClip(frame))
                ((Graphics)frame[0]).setClip(0, 0, width, height);
            else
                ((Graphics)frame[0]).setClip(0, 0, ((Image)frame[2]).getWidth(), ((Image)frame[2]).getHeight());
    }


    /**
     * Both clip width and height must be nonzero; a zero in either means the full image is used.
     */
    public final static boolean hasClip(Object frame[])
    {
        if(((int[]) frame[4])[2] != 0 && ((int[]) frame[4])[3] != 0)
            return true;
        return false;
    }

    public final static int getBufferHeight(Object frame[])
    {
        if(((int[]) frame[4])[3] != 0)
            return ((int[]) frame[4])[3];
        return ((Image)frame[2]).getHeight();
    }

    public final static void readPixels(Object frame[], int array[], int offset, int scanLength, int x, int y, int width, int height)
    {
        ((Image)frame[2]).getRGB(array, offset, scanLength, x, y, width, height);
    }

    public final static int getBufferWidth(Object frame[])
    {
        if(((int[]) frame[4])[2] != 0)
            return ((int[]) frame[4])[2];
        return ((Image)frame[2]).getWidth();
    }


    /**
     * Always reports success, whatever the engine call does.
     */
    public static boolean playSound(int id, int loops)
    {
        GameEngine.playSound(id, loops);
        return true;
    }

    /**
     * Switches engine caching only; it does not change useCache, which draw consults.
     */
    public static void setCacheEnabled(boolean enable)
    {
        DCTuxedo.hintCredits = 0;
        if(!enable)
        {
            GameEngine.disableCaching();
            return;
        } else
        {
            GameEngine.enableCaching();
            return;
        }
    }


    /**
     * Builds palettes from an index resource of 4-byte resource ids, one palette per id; each
     * palette resource is a run of RGB byte triplets.
     */
    public static void loadPalettes()
    {
        byte index[] = GameEngine.readResource(2359309);
        // Four bytes per entry; for example a 12-byte index gives three palettes.
        int count = index.length >> 2;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(index));
        palettes = new int[count][];
        for(int j = 0; j < count; j++)
            try
            {
                int resource = stream.readInt();
                byte data[] = GameEngine.readResource(resource);
                int colors = data.length / 3;
                palettes[j] = new int[colors];
                ByteArrayInputStream colorStream = new ByteArrayInputStream(data);
                for(int k = 0; k < colors; k++)
                {
                    int red = colorStream.read();
                    int green = colorStream.read();
                    int blue = colorStream.read();
                    // Packs each triplet as an opaque ARGB colour; for example red 255, green 0,
                    // blue 0 gives 0xffff0000.
                    palettes[j][k] = (red << 16) | (green << 8) | blue | 0xff000000;
                }

                // the first palette entry is transparent
                palettes[j][0] = 0;
            }
            catch(IOException ex) { }
    }

    /**
     * Parses one animation resource into the array layout described at frames and registers every
     * referenced image in the slot table. Resource id -1 yields a one-frame blank animation that
     * never advances. Returns null if the stream throws, and the loop argument is not used.
     */
    private static Object[] readAnimation(int resource, boolean loop)
    {
        Object data[] = null;
        try
        {
            Object animation[] = new Object[6];
            // Total duration starts at 0x7fffffff and is replaced by the real sum only when no
            // frame is endless; the cache flag starts true.
            animation[3] = new int[5];
            animation[4] = new boolean[2];
            ((int[]) animation[3])[4] = 0x7fffffff;
            ((boolean[]) animation[4])[1] = true;
            if(resource == -1)
            {
                if(blankFrame == null)
                {
                    Object frame[] = new Object[4];
                    initFrame(frame, true, animation);
                    blankFrame = frame;
                }
                animation[5] = new Object[1][];
                ((Object[][]) animation[5])[0] = blankFrame;
                animation[0] = maxIndices;
                animation[2] = emptyIndices;
                animation[1] = emptyIndices;
            } else
            {
                DataInputStream stream = GameEngine.openStream(resource);
                // Bit 2 of the first byte selects 16-bit unsigned durations; when it is clear,
                // each duration is one byte.
                boolean byteDurations = (stream.read() & 2) == 0;
                int count = stream.read();
                animation[0] = new int[count];
                animation[1] = new int[count];
                if(count > 1)
                    animation[2] = new int[count];
                animation[5] = new Object[count][];
                ((boolean[]) animation[4])[0] = stream.read() == 1;
                // The byte after the loop flag is read and discarded; the one after the size bytes
                // below is discarded too.
                stream.read();
                ((int[]) animation[3])[0] = stream.readByte();
                ((int[]) animation[3])[1] = stream.readByte();
                ((int[]) animation[3])[2] = stream.read();
                ((int[]) animation[3])[3] = stream.read();
                stream.read();
                for(int i = 0; i < count; i++)
                {
                    // Only frames linked with 255 get their own frame object now; linked ones are
                    // resolved after all data is read.
                    int link = stream.read();
                    if(count > 1)
                        ((int[]) animation[2])[i] = link;
                    if(!isLinked(animation, i))
                    {
                        Object frame[] = new Object[4];
                        initFrame(frame, false, animation);
                        ((Object[][]) animation[5])[i] = frame;
                    }
                }
                boolean endless = false;
                int start = 0;
                for(int i = 0; i < count; i++)
                {
                    int duration;
                    if(byteDurations)
                        duration = stream.read();
                    else
                        duration = stream.readShort() & 0xffff;
                    // a zero duration holds the frame forever
                    if(duration == 0)
                    {
                        duration = 0x7fffffff;
                        endless = true;
                    }
                    ((int[]) animation[0])[i] = duration;
                    ((int[]) animation[1])[i] = start;
                    // Start times are running sums; durations 100, 50, 80 give starts 0, 100, 150.
                    start += duration;
                }
                // Example: starts 0, 100, 150 with last duration 80 give a total of 230.
                if(!endless)
                {
                    int total = ((int[]) animation[1])[count - 1] + ((int[]) animation[0])[count - 1];
                    ((int[]) animation[3])[4] = total;
                }
                // One byte after the duration table is skipped before the frame bodies.
                stream.read();
                for(int i = 0; i < count; i++)
                {
                    if(!isLinked(animation, i))
                    {
                        Object frame[] = ((Object[][]) animation[5])[i];
                        // Two bytes at the head of each owned frame body are skipped.
                        stream.read();
                        stream.read();
                        int rectCount;
                        // Frames without rectangles share the static empty array.
                        if((rectCount = stream.read()) == 0)
                            frame[2] = emptyRows;
                        else
                            frame[2] = new int[rectCount][];
                        for(int j = 0; j < rectCount; j++)
                        {
                            int rectType = stream.read();
                            // Rectangle x and y are signed bytes; width, height and type are
                            // unsigned.
                            byte rectX = stream.readByte();
                            byte rectY = stream.readByte();
                            int rectWidth = stream.read();
                            int rectHeight = stream.read();
                            int rects[][] = (int[][])frame[2];
                            int rect[] = new int[5];
                            rect[0] = rectX;
                            rect[1] = rectY;
                            rect[2] = rectWidth;
                            rect[3] = rectHeight;
                            rect[4] = rectType;
                            rects[j] = rect;
                        }
                        short commandCount;
                        // Frames without commands share the static empty array.
                        if((commandCount = stream.readShort()) == 0)
                            frame[0] = emptyCollisions;
                        else
                            frame[0] = new int[commandCount][];
                        for(int j = 0; j < commandCount; j++)
                        {
                            int type = stream.read();
                            int command[];
                            // Image commands hold x, y, slot and transform flags; other commands
                            // hold colour and a four-value rectangle.
                            if(type == 1)
                            {
                                command = new int[5];
                                command[1] = stream.readByte();
                                command[2] = stream.readByte();
                                int packed = stream.read();
                                // The high nibble stores scale minus one and the low nibble the
                                // transform flags; for example 0x12 gives scale 2 and transform 2.
                                int scale = (packed >> 4) + 1;
                                int transform = packed & 0xf;
                                int imageId = stream.readInt();
                                int palette = stream.read();
                                cacheSlot[1] = 0;
                                // Subtraction binds tighter than the shift, so this is (scale - 1)
                                // << 8; scale 2 gives 256, and scale 1 gives 0.
                                int size = scale - 1 << 8;
                                int slot;
                                // An existing slot with the same image id, palette and scale key
                                // is reused without decoding again.
                                if((slot = findSlot(imageId, palette, size)) == -1)
                                {
                                    int freeSlot;
                                    // A freed slot (key -1) is preferred over appending a new one.
                                    if((freeSlot = findSlot(-1, 0, 0)) == -1)
                                    {
                                        // no free slot: append one, growing the tables when full
                                        if((freeSlot = imageSlots.size()) == slotKeys.length)
                                        {
                                            // The parallel tables double when full, for example
                                            // from 164 to 328 entries; the Vector grows on its
                                            // own.
                                            int grownKeys[] = new int[freeSlot << 1];
                                            byte grownFlags[] = new byte[freeSlot << 1];
                                            short grownRefCounts[] = new short[freeSlot << 1];
                                            short grownParams[] = new short[freeSlot << 1];
                                            System.arraycopy(slotKeys, 0, grownKeys, 0, freeSlot);
                                            System.arraycopy(slotFlags, 0, grownFlags, 0, freeSlot);
                                            System.arraycopy(slotRefCounts, 0, grownRefCounts, 0, freeSlot);
                                            System.arraycopy(slotParams, 0, grownParams, 0, freeSlot);
                                            slotKeys = grownKeys;
                                            slotFlags = grownFlags;
                                            slotRefCounts = grownRefCounts;
                                            slotParams = grownParams;
                                        }
                                        slotRefCounts[freeSlot] = 0;
                                    }
                                    // A palette above 127 is stored as a negative byte; findSlot
                                    // masks it back, so 255 still matches 255.
                                    slotKeys[freeSlot] = imageId;
                                    slotFlags[freeSlot] = (byte) palette;
                                    slotParams[freeSlot] = (short) size;
                                    if(freeSlot == imageSlots.size())
                                        imageSlots.addElement(null);
                                    // scale << 10 converts the factor to the 1024-based fixed
                                    // point decodeImage uses; scale 2 gives 2048.
                                    Object image[] = decodeImage(imageId, palette, 0, scale << 10);
                                    imageSlots.setElementAt(image, freeSlot);
                                    cacheSlot[0] = freeSlot;
                                    cacheSlot[1] = transform;
                                } else
                                {
                                    cacheSlot[0] = slot;
                                    cacheSlot[1] = transform;
                                }
                                command[3] = cacheSlot[0];
                                command[4] = cacheSlot[1];
                            } else
                            {
                                // The three reads run left to right, giving red, green and blue in
                                // that order.
                                int color = 0xff000000 | stream.read() << 16 | stream.read() << 8 | stream.read();
                                command = new int[6];
                                command[2] = stream.readByte();
                                command[3] = stream.readByte();
                                // Type 4 rectangles have signed width and height; other types read
                                // them unsigned.
                                if(type == 4)
                                {
                                    command[4] = stream.readByte();
                                    command[5] = stream.readByte();
                                } else
                                {
                                    command[4] = stream.read();
                                    command[5] = stream.read();
                                }
                                command[1] = color;
                            }
                            command[0] = type;
                            ((int[][])frame[0])[j] = command;
                        }
                    }
                }
                stream.close();
                // Links are resolved only after every owned frame exists, so a link may point
                // forward as well as back.
                if(count > 1)
                {
                    for(int i = 0; i < count; i++)
                    {
                        int target = ((int[])animation[2])[i];
                        if(isLinked(animation, i))
                            ((Object[][]) animation[5])[i] = ((Object[][]) animation[5])[target];
                    }

                }
            }
            data = animation;
        }
        catch(IOException ex) { }
        return data;
    }

    /**
     * Reads each id in order; an id whose read failed leaves null at its position.
     */
    private static Object[][] readAnimations(int resourceIds[])
    {
        Object data[][] = new Object[resourceIds.length][];
        for(int i = 0; i < resourceIds.length; i++)
            data[i] = readAnimation(resourceIds[i], false);

        return data;
    }

    /**
     * Reads a small header (packed scale nibble, image id, palette) from the resource, decodes
     * that image and stores it in imageCache. Resource id -1 returns null without caching.
     */
    private static Object[] loadCachedImage(int resourceId, int alpha, int scale)
    {
        Object frame[] = null;
        if(resourceId != -1)
        {
            frame = null;
            DataInputStream stream = GameEngine.openStream(resourceId);
            try
            {
                int imageScale = (stream.read() >> 4) + 1;
                int imageId = stream.readInt();
                int palette = stream.read();
                stream.close();
                frame = decodeImage(imageId, palette, 0, imageScale << 10);
            }
            catch(IOException ex) { }

            if(imageCache == null)
                imageCache = new Hashtable();
            // Only the resource id varies in the key, so loading the same id again replaces the
            // earlier entry.
            String key = new StringBuffer().append("").append(0).append(".").append(1024).append(".").append(1024).append(".").append(resourceId).toString();
            imageCache.put(key, frame);
        }
        return frame;
    }

    private static Object[] decodeImage(int resourceId, int palette, int alpha, int scale)
    {
        // Palette 253 takes the engine's own image for the id instead of decoding raw bytes.
        if(palette == 253)
        {
            Object frame[] = new Object[5];
            frame[4] = new int[4];
            setImage(frame, GameEngine.getImage(resourceId));
            return frame;
        }
        byte data[] = GameEngine.readResource(resourceId);
        // The first two bytes hold the width, high byte first.
        int width = data[0] << 8 | data[1] & 0xff;
        int colors[] = null;
        int format;
        int headerSize;
        int height;
        // Indexed data has a 10-byte header and one byte per pixel; for example width 16 with 10 +
        // 192 bytes gives height 12.
        if(palette != 254 && palette != 255)
        {
            // palette indexed pixels
            headerSize = 10;
            height = (data.length - 10) / width;
            colors = palettes[palette];
            format = -1;
        } else
        {
            // 254: RGB pixels, 255: RGBA pixels
            format = palette;
            headerSize = 2;
            // Bytes per column of pixels; for example 254 data of width 16 and 2 + 384 bytes gives
            // 24, hence height 8.
            int rowBytes = (data.length - 2) / width;
            if(palette == 254)
                height = rowBytes / 3;
            else
                height = rowBytes >> 2;
        }
        int bytesPerPixel = 4;
        if(format == -1)
            bytesPerPixel = 1;
        else
        if(format == 254)
            bytesPerPixel = 3;
        // Scale is fixed point with 1024 as 1.0; each source coordinate is found by
        // nearest-neighbour division.
        int scaledWidth = scaleDimension(width, scale);
        int scaledHeight = scaleDimension(height, scale);
        int pixels[] = new int[scaledWidth * scaledHeight];
        int out = 0;
        for(int row = 0; row < scaledHeight; row++)
        {
            int sourceRow = row;
            // Example at scale 2048: output row 5 reads source row 5120 / 2048 = 2.
            if(scale != 1024)
                sourceRow = (sourceRow << 10) / scale;
            int rowStart = sourceRow * (width * bytesPerPixel) + headerSize;
            // Unscaled indexed rows copy straight through the palette without computing each
            // column position.
            if(format == -1 && scale == 1024)
            {
                int position = rowStart;
                int remaining = scaledWidth;
                while(--remaining >= 0)
                    pixels[out++] = colors[data[position++] & 0xff];
            } else
            {
                for(int column = 0; column < scaledWidth; column++)
                {
                    int sourceColumn = column;
                    // Same mapping as rows; output column 7 at scale 512 reads source column 14.
                    if(scale != 1024)
                        sourceColumn = (sourceColumn << 10) / scale;
                    int position = rowStart + sourceColumn * bytesPerPixel;
                    if(format == -1)
                    {
                        pixels[out++] = colors[data[position] & 0xff];
                    } else
                    {
                        int red = (data[position] & 0xff) << 16;
                        position++;
                        int green = (data[position] & 0xff) << 8;
                        position++;
                        int blue = data[position] & 0xff;
                        if(format == 255)
                        {
                            position++;
                            int alphaChannel = (data[position] & 0xff) << 24;
                            pixels[out++] = alphaChannel | red | green | blue;
                        } else
                        {
                            pixels[out++] = 0xff000000 | red | green | blue;
                        }
                    }
                }
            }
        }
        Object frame[] = new Object[5];
        // Alpha is processed for indexed and RGBA data, so palette entry 0 and RGBA alpha give
        // transparency, while RGB data is opaque.
        setImage(frame, Image.createRGBImage(pixels, scaleDimension(width, scale), scaleDimension(height, scale), format != 254));
        return frame;
    }

    /**
     * Example: 3 at scale 300 gives 900 >> 10 = 0, raised to 1, so no image is ever zero-sized.
     */
    private static int scaleDimension(int size, int scale)
    {
        int scaled;
        if((scaled = size * scale >> 10) > 0)
            return scaled;
        return 1;
    }

    /**
     * Adds change to the reference count of each slot used by the image commands of non-linked
     * frames, so a shared frame is counted once. A null animation is ignored and counts never go
     * below zero.
     */
    private static void adjustSlotRefs(Object frame[], int change)
    {
        if(frame == null)
            return;
        int i = ((Object[][]) frame[5]).length;
        while(--i >= 0)
        {
            if(isLinked(frame, i))
                continue;
            int commands[][] = (int[][])getFrame(frame, i)[0];
            int j = commands.length;
            while(--j >= 0)
            {
                int command[] = commands[j];
                if(command[0] == 1)
                {
                    int slot = command[3];
                    int count;
                    // Counts are clamped at zero, so releasing too often never gives a negative
                    // count.
                    if((count = slotRefCounts[slot] + change) < 0)
                        count = 0;
                    slotRefCounts[slot] = (short)count;
                }
            }
        }
    }

    /**
     * Searches from the highest slot down. Id -1 matches any free slot whatever its palette or
     * scale; any other id also needs an equal palette (compared unsigned) and scale key.
     */
    private static int findSlot(int resourceId, int flags, int size)
    {
        int i = imageSlots.size();
        while(--i >= 0)
        {
            if(slotKeys[i] == resourceId && (resourceId == -1 || flags == (slotFlags[i] & 0xff) && size == slotParams[i]))
                return i;
        }
        return -1;
    }

    /**
     * Returns null for a freed slot.
     */
    private static Object[] getSlot(int index)
    {
        return (Object[])imageSlots.elementAt(index);
    }

    /**
     * The slot tables start with 164 entries each, and the shared empty arrays are created once
     * here.
     */
    static 
    {
        useCache = true;
        imageSlots = new Vector(164, 164);
        slotRefCounts = new short[164];
        slotKeys = new int[164];
        slotFlags = new byte[164];
        slotParams = new short[164];
        emptyRows = new int[0][];
        emptyCollisions = new int[0][];
        cacheSlot = new int[2];
        emptyIndices = new int[1];
        maxIndices = new int[] {
            0x7fffffff
        };
    }
}
