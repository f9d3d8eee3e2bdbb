/**
 * Keeps a scrolling view whose top-left corner (x, y) followHero moves toward the hero in steps
 * and then clamps to the current map's pixel bounds, while shakeStep jitters it with shrinking
 * swings. The two methods share x, y and shaking: while shaking is set, followHero leaves y alone,
 * so a vertical shake is not undone, though horizontal tracking and clamping still run.
 */
public final class Camera {
    int x;
    int y;
    int width;
    int height;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int prevX;
    int prevY;
    int margin;
    int bodyHeight;
    int fallTimer = 6;
    boolean falling;
    boolean shaking;
    int shakeFrames;
    private int shakeDir;

    public Camera() {
        margin = 75;
        shaking = false;
        shakeFrames = 0;
        shakeDir = 1;
    }

    public final void followHero(Hero hero, MapRenderer map, int stepX, int stepY) {
        // With stats[2] at 1, x advances by stepX until the point stats[11]+stats[3] sits margin
        // pixels from the left edge, then snaps so it never overshoots; margin 75, point 200, x
        // 120 and stepX 8 give 128, then the snap sets 125.
        if (hero.stats[2] == 1) {
            if (hero.stats[11] + hero.stats[3] > x + margin) {
                x += stepX;
            }

            if (hero.stats[11] + hero.stats[3] <= x + margin) {
                x = hero.stats[11] + hero.stats[3] - margin;
            }
        }

        // The mirror case keeps stats[11] margin pixels from the right edge.
        if (hero.stats[2] == 0) {
            if (hero.stats[11] < x + width - margin) {
                x -= stepX;
            }

            if (hero.stats[11] >= x + width - margin) {
                x = hero.stats[11] - width + margin;
            }
        }

        if (!shaking) {
            if (hero.stats[12] < y + bodyHeight) {
                if (falling) {
                    y -= stepY;
                }

                if (hero.stats[12] >= y + bodyHeight) {
                    y = hero.stats[12] - bodyHeight;
                    falling = false;
                    fallTimer = 6;
                }

                if (hero.stats[12] < y + 10 + hero.stats[4]) {
                    y = hero.stats[12] - 10 - hero.stats[4];
                    falling = false;
                    fallTimer = 6;
                }
            }

            if (hero.stats[1] == 16 && hero.stats[12] >= y + 160) {
                y = hero.stats[12] - 160;
            }

            // Downward tracking moves y by stepY but never past bodyHeight above stats[12], and
            // never leaves stats[12] 195 or more below the top.
            if (hero.stats[12] >= y + bodyHeight) {
                falling = false;
                y += stepY;
                if (hero.stats[12] < y + bodyHeight) {
                    y = hero.stats[12] - bodyHeight;
                }

                if (hero.stats[12] >= y + 195) {
                    y = hero.stats[12] - 195;
                }
            }
        }

        maxY = (map.mapRows[map.currentMap] << 4) - height;
        minX = 0;
        minY = 0;
        maxX = (map.mapCols[map.currentMap] << 4) - width;
        // x at or below 0 becomes 2, and lower bounds are checked before upper ones, so on a map
        // narrower than the view x ends at the negative maxX.
        if (x <= minX) {
            x = minX + 2;
        }

        if (x > maxX) {
            x = maxX;
        }

        if (y <= 0) {
            y = 0;
        }

        if (y > maxY) {
            y = maxY;
        }

    }

    /**
     * shakeDir flips each call but shakeFrames drops only on negative turns, so 3 frames give
     * offsets -3, +2, -2, +1, -1.
     */
    public final void shakeStep(boolean horizontal) {
        if (shaking) {
            shakeDir = -shakeDir;
            if (shakeFrames > 0) {
                if (horizontal) {
                    x += shakeFrames * shakeDir;
                } else {
                    y -= shakeFrames * shakeDir;
                }
            }

            if (shakeDir < 0) {
                --shakeFrames;
                if (shakeFrames <= 0) {
                    shaking = false;
                    shakeFrames = 0;
                    shakeDir = 1;
                }
            }
        }

    }
}
