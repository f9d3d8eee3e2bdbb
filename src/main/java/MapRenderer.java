/*
 * Loads the tile maps of one area from numbered .map resources and a packed image archive, draws
 * them in layers for a Camera, and separately draws an overview of the area's cells with door
 * markers and a hero dot. loadMap must run before setCurrentMap and drawLayer: it fills
 * mapObjects, cellData and spawnRows for every sub-map, then calls loadImages, which writes into
 * the imageSizes arrays loadMap allocated. setCurrentMap picks one sub-map from the hero's cell,
 * and drawLayer reads only that choice. release clears mapObjects and images, so the next loadMap
 * reads every file again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapRenderer {
    /**
     * Per sub-map, five object lists of {x, y, kind, code}; list 3 is set to null after loading
     * because its entries live on in cellData.
     */
    short[][][][] mapObjects;
    /**
     * Per sub-map, a [col][row] grid of five shorts: slot 0 is an image index in set 3 or -1 for
     * empty, slot 1 a draw code, and drawLayer draws a cell only while slot 2 is 0.
     */
    short[][][][] cellData;
    /**
     * Pairs per area id: sub-map count, then the number of its first .map file; area 1 reads
     * /0.map, /1.map and /2.map.
     */
    short[] mapTable = {1, 15, 3, 0, 4, 1, 3, 4, 1, 7, 2, 8, 2, 9, 2, 8, 2, 10, 2, 11, 3, 11, 1, 14};
    short[][][] currentCells;
    private short[][][] currentLayer;
    short[][][] imageSizes;
    /**
     * Per sub-map rows of {kind, flag, x, y, extra}, filled from field 6 of each .map file.
     */
    int[][][] spawnRows;
    byte heroSlot;
    /**
     * Set by setCurrentMap; selects mapCols and mapRows in drawLayer and in Camera's scroll
     * limits.
     */
    byte currentMap;
    /**
     * Sub-map sizes in 16-pixel tiles; Camera multiplies them back by 16 to get its limits.
     */
    int[] mapCols;
    int[] mapRows;
    byte tileWidth;
    byte tileHeight;
    int[] imageCounts;
    private int[] imageStart;
    private Image[][] images;
    GameCanvas canvas;
    /**
     * One row per area id, indexed like mapTable's pairs; each row is a run of triples {cell
     * value, x, y} in units of scaleX and scaleY pixels.
     */
    short[][] mapData;
    int[][][] doors;
    short[] tileSizes;
    /**
     * Half the side of the square drawn round the hero dot; 0 hides it.
     */
    short shakeLevel;
    private int[] colors;
    private String[] zoneLabels;
    private int scaleX;
    private int scaleY;
    int offsetX;
    int offsetY;
    private int drawX;
    private int drawY;
    private int spriteW;
    private int spriteH;
    byte tileType;
    /**
     * One flag per triple of the matching mapData row.
     */
    short[][] visited;
    private int currentCell;
    private byte[][] pakData;
    int[] slotIds;

    /**
     * Shifts the overview so the hero's cell lands at (60, 60); for a cell x of 5, offsetX is
     * 16*5-60 = 20 and the cell is drawn at 80-20 = 60.
     */
    public final void computeOffset(int mapIndex) {
        offsetX = scaleX * mapData[mapIndex][heroSlot * 3 + 1] - 60;
        offsetY = scaleY * mapData[mapIndex][heroSlot * 3 + 2] - 60;
    }

    /**
     * Paints the overview: background, a clipped panel of cell rectangles and door markers, the
     * hero dot, then two legend swatches with the first two zoneLabels. computeOffset should run
     * first, since every cell is placed relative to offsetX and offsetY.
     */
    public final void drawMap(int mapIndex) {
        canvas.gameView.fillRectangle(0, 0, 240, 320, 205620);
        canvas.gameView.fillRectangle(4, 4, 200, 140, colors[0]);
        canvas.graphics.setClip(5, 5, 198, 138);
        for (int pos = 0; pos < mapData[mapIndex].length; pos += 3) {
            // The triple at pos 0 is always drawn; later triples need a nonzero visited flag.
            if (pos <= 0 || visited[mapIndex][pos / 3] != 0) {
                drawX = scaleX * mapData[mapIndex][pos + 1] - offsetX;
                drawY = scaleY * mapData[mapIndex][pos + 2] - offsetY;
                tileType = (byte) mapData[mapIndex][pos];
                // Width and height come from the middle and last values of the type's tileSizes
                // triple, so type 0 gives 16 by 32 pixels, with a one-pixel outline left by the
                // inner fill.
                spriteW = scaleX * tileSizes[tileType * 3 + 1];
                spriteH = scaleY * tileSizes[tileType * 3 + 2];
                canvas.gameView.fillRectangle(drawX, drawY, spriteW, spriteH, colors[1]);
                canvas.gameView.fillRectangle(drawX + 1, drawY + 1, spriteW - 2, spriteH - 2, colors[2]);
                // doors is indexed by the same triple number, so doors[mapIndex] needs a row for
                // each drawn triple.
                currentCell = pos < 1 ? 0 : pos / 3;
                // Each cell's doors are read in groups of four: x, y, orientation and a destination
                // value not used here. Orientations 0 and 1 draw a marker with short bars at its
                // top and bottom; 2 and 3 draw the same marker turned on its side.
                for (int door = 0; door < doors[mapIndex][currentCell].length; door += 4) {
                    switch (doors[mapIndex][currentCell][door + 2]) {
                        case 0:
                        case 1:
                            canvas.gameView.drawLine(drawX + scaleX * doors[mapIndex][currentCell][door] - 3, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 2, drawX + scaleX * doors[mapIndex][currentCell][door] + 3, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 2, colors[5]);
                            canvas.gameView.drawLine(drawX + scaleX * doors[mapIndex][currentCell][door] - 3, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 14, drawX + scaleX * doors[mapIndex][currentCell][door] + 3, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 14, colors[5]);
                            canvas.gameView.fillRectangle(drawX + scaleX * doors[mapIndex][currentCell][door] - 1, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 2, 2, 12, colors[5]);
                            break;
                        case 2:
                        case 3:
                            canvas.gameView.drawLine(drawX + scaleX * doors[mapIndex][currentCell][door] + 2, drawY + scaleX * doors[mapIndex][currentCell][door + 1] - 3, drawX + scaleX * doors[mapIndex][currentCell][door] + 2, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 3, colors[5]);
                            canvas.gameView.drawLine(drawX + scaleX * doors[mapIndex][currentCell][door] + 14, drawY + scaleX * doors[mapIndex][currentCell][door + 1] - 3, drawX + scaleX * doors[mapIndex][currentCell][door] + 14, drawY + scaleX * doors[mapIndex][currentCell][door + 1] + 3, colors[5]);
                            canvas.gameView.fillRectangle(drawX + scaleX * doors[mapIndex][currentCell][door] + 2, drawY + scaleX * doors[mapIndex][currentCell][door + 1] - 1, 12, 2, colors[5]);
                            break;
                    }
                }
            }
        }
        // Recomputes the hero's cell rectangle so the dot below is placed inside it.
        drawX = scaleX * mapData[mapIndex][heroSlot * 3 + 1] - offsetX;
        drawY = scaleY * mapData[mapIndex][heroSlot * 3 + 2] - offsetY;
        tileType = (byte) mapData[mapIndex][heroSlot * 3];
        spriteW = scaleX * tileSizes[tileType * 3 + 1];
        spriteH = scaleY * tileSizes[tileType * 3 + 2];
        // Places the hero dot inside its cell by scaling the hero's position down. For example,
        // stats[11] of 299 gives (299+1)/15 = 20 px across.
        canvas.gameView.fillRectangle(drawX + (canvas.player.actors[0][0].stats[11] + 1) / 15, drawY + (canvas.player.actors[0][0].stats[12] + 1) / 20, 3, 3, colors[6]);
        if (shakeLevel > 0) {
            canvas.gameView.drawRectangle(drawX + (canvas.player.actors[0][0].stats[11] + 1) / 15 - shakeLevel, drawY + (canvas.player.actors[0][0].stats[12] + 1) / 20 - shakeLevel, shakeLevel << 1, shakeLevel << 1, colors[7]);
        }
        // The clip is reset to the full 240 by 320 area before the legend is drawn outside the
        // panel.
        canvas.graphics.setClip(0, 0, 240, 320);
        canvas.gameView.fillRectangle(4, 160, 20, 20, colors[1]);
        canvas.gameView.fillRectangle(5, 161, 18, 18, colors[2]);
        canvas.gameView.drawText(zoneLabels[0], 25, 160, 16765011, 0);
        canvas.gameView.fillRectangle(4, 190, 20, 20, colors[1]);
        canvas.gameView.fillRectangle(5, 191, 18, 18, colors[3]);
        canvas.gameView.drawText(zoneLabels[1], 25, 190, 16765011, 0);
        canvas.gameView.drawButtons(1);
    }

    /**
     * Sets the fixed tables and reads the overview grid; map files and images wait for loadMap.
     */
    public MapRenderer(GameCanvas canvas) {
        tileWidth = 16;
        tileHeight = 16;
        // Image sets 0 to 3 hold 2, 0, 39 and 50 images whose file numbers start at 0, 2, 2 and
        // 41, so set 3 covers 41.png to 90.png.
        imageCounts = new int[]{2, 0, 39, 50};
        imageStart = new int[]{0, 2, 2, 41};
        doors = new int[][][]{
            {{1, 0, 1, 101}},
            {{0, 0, 0, 1}, {0, 0, 0, 2, 4, 0, 1, 0}, {0, 0, 0, 102, 1, 1, 1, 1}},
            {{4, 0, 1, 1}, {0, 0, 0, 0, 4, 0, 1, 2}, {0, 0, 0, 1, 3, 0, 1, 3}, {0, 0, 0, 103, 0, 1, 0, 2}},
            {{3, 0, 1, 1}, {0, 1, 0, 0, 1, 0, 1, 2}, {0, 0, 0, 1, 6, 0, 1, 104}},
            {{0, 1, 0, 105}},
            {{5, 0, 1, 1}, {0, 2, 0, 0, 2, 0, 1, 106}},
            {{5, 0, 1, 1}, {0, 2, 0, 0, 2, 0, 1, 107}},
            {{0, 0, 0, 1}, {0, 2, 0, 108, 2, 0, 1, 0}},
            {{0, 0, 0, 1}, {0, 2, 0, 109, 2, 0, 1, 0}},
            {{5, 0, 1, 1}, {0, 1, 0, 0, 2, 2, 1, 110}},
            {{0, 0, 0, 1}, {0, 1, 0, 2, 2, 2, 1, 0}, {0, 0, 0, 111, 5, 0, 1, 1}},
            {{0, 0, -1, 0}}
        };
        // Triples of {value, width, height}; the first of each triple equals its index and is not
        // read here.
        tileSizes = new short[]{0, 1, 2, 1, 4, 1, 2, 4, 1, 3, 1, 2, 4, 3, 1, 5, 1, 2, 6, 6, 1, 7, 6, 2, 8, 2, 3, 9, 5, 1, 10, 2, 3, 11, 5, 1, 12, 2, 3, 13, 5, 1, 14, 2, 1, 15, 1, 1};
        colors = new int[]{10133665, 16777215, 2141696, 6381921, 16766807, 11684913, 16776960, 16711680};
        zoneLabels = new String[]{"\u5df2\u63a2\u7d22\u533a\u57df", "\u672a\u63a2\u7d22\u533a\u57df", "BOSS"};
        scaleX = 16;
        scaleY = 16;
        slotIds = new int[]{-1, -1, -1, -1};

        this.canvas = canvas;
        mapData = (new TextGridReader(this.getClass().getResourceAsStream("/uinum/maproomid.txt"))).readGrid();
        // One slot per triple; a row length not divisible by three drops the leftover values.
        visited = new short[mapData.length][];

        for (int i = 0; i < visited.length; ++i) {
            visited[i] = new short[mapData[i].length / 3];
        }

    }

    /**
     * Reads all sub-maps of the area only while mapObjects is null. After that, mapId is ignored
     * until release() clears it. heroSlot is reset to 0 on every call.
     */
    public final void loadMap(int mapId) {
        try {
            heroSlot = 0;
            if (mapObjects == null) {
                // The sub-map count comes from mapTable; for mapId 1 that is 3.
                mapObjects = new short[mapTable[mapId << 1]][5][][];
                spawnRows = new int[mapObjects.length][][];
                cellData = new short[mapObjects.length][][][];
                mapCols = new int[mapObjects.length];
                mapRows = new int[mapObjects.length];
                imageSizes = new short[4][][];

                // Set 1 has a count of 0, so imageSizes[1] stays null.
                for (int type = 0; type < imageSizes.length; ++type) {
                    if (imageCounts[type] > 0) {
                        imageSizes[type] = new short[imageCounts[type]][2];
                    }
                }

                // An exception in any file ends the loop for the remaining sub-maps, yet
                // mapObjects is already set, so later calls skip reading and still go on to
                // loadImages.
                try {
                    for (int sub = 0; sub < mapObjects.length; ++sub) {
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + (mapTable[(mapId << 1) + 1] + sub) + ".map"));
                        // header: two shorts and an int are skipped, then map width and height in pixels
                        stream.readShort();
                        stream.readShort();
                        stream.readInt();
                        // A 640 by 320 pixel map becomes 40 columns by 20 rows.
                        mapCols[sub] = stream.readShort() / tileWidth;
                        mapRows[sub] = stream.readShort() / tileHeight;
                        cellData[sub] = new short[mapCols[sub]][mapRows[sub]][5];

                        for (int col = 0; col < mapCols[sub]; ++col) {
                            for (int row = 0; row < mapRows[sub]; ++row) {
                                // -1 marks an empty cell, which drawLayer skips.
                                cellData[sub][col][row][0] = -1;
                            }
                        }

                        // Every file has eight fields, each led by a count. Fields 0-4 become
                        // object lists and field 6 becomes spawn rows. Fields 5 and 7 are still
                        // parsed entry by entry, otherwise the following fields would be read from
                        // the wrong position. A count of 0 leaves that field's array null.
                        for (int field = 0; field < 8; ++field) {
                            short count;
                            if ((count = stream.readShort()) != 0) {
                                switch (field) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        mapObjects[sub][field] = new short[count][4];
                                        break;
                                    case 6:
                                        spawnRows[sub] = new int[count][5];
                                }

                                for (int entry = 0; entry < count; ++entry) {
                                    // optional negative prefixes: a code in -7..-1 and/or an extra value
                                    short first = stream.readShort();
                                    short code = 0;
                                    short extra = 0;
                                    short x;
                                    // A run of -3, -20, 48 gives code -3, extra 20 and x 48; a
                                    // lone prefix below -7 is an extra, so an extra of 1 to 7 can
                                    // only follow a code.
                                    if (first < 0) {
                                        if (first >= -7) {
                                            code = first;
                                            short auxValue;
                                            if ((auxValue = stream.readShort()) < 0) {
                                                extra = (short) Math.abs(auxValue);
                                                x = stream.readShort();
                                            } else {
                                                x = auxValue;
                                            }
                                        } else {
                                            extra = (short) Math.abs(first);
                                            x = stream.readShort();
                                        }
                                    } else {
                                        x = first;
                                    }

                                    short y = stream.readShort();
                                    byte kind = stream.readByte();
                                    // Object codes -6, -5, -4, -3 and -2 become 2, 1, 5, 3 and 6;
                                    // -7, -1 and 0 pass through. drawLayer passes a nonzero code
                                    // to canvas.drawRegion and uses plain drawImage for 0.
                                    if (field < 5) {
                                        switch (code) {
                                            case -6:
                                                code = 2;
                                                break;
                                            case -5:
                                                code = 1;
                                                break;
                                            case -4:
                                                code = 5;
                                                break;
                                            case -3:
                                                code = 3;
                                                break;
                                            case -2:
                                                code = 6;
                                        }
                                    } else if (field == 6) {
                                        // For spawn rows, the presence of a code is inverted into a
                                        // flag: no code gives 1, and any code gives 0.
                                        if (code == 0) {
                                            code = 1;
                                        } else {
                                            code = 0;
                                        }
                                    }

                                    if (field < 5) {
                                        mapObjects[sub][field][entry][0] = x;
                                        mapObjects[sub][field][entry][1] = y;
                                        mapObjects[sub][field][entry][2] = kind;
                                        mapObjects[sub][field][entry][3] = code;
                                        // Field-3 entries are also stamped into the grid at column
                                        // x/16 and row y/16 - 1, only when that row lies in the
                                        // map and the column is below its width; x 40 and y 96
                                        // give cell (2, 5).
                                        if (field == 3 && mapObjects[sub][3][entry][1] / tileHeight - 1 < mapRows[sub] && mapObjects[sub][3][entry][1] / tileHeight - 1 >= 0 && cellData[sub].length > mapObjects[sub][3][entry][0] / tileWidth) {
                                            cellData[sub][mapObjects[sub][3][entry][0] / tileWidth][mapObjects[sub][3][entry][1] / tileHeight - 1][0] = mapObjects[sub][field][entry][2];
                                            cellData[sub][mapObjects[sub][3][entry][0] / tileWidth][mapObjects[sub][3][entry][1] / tileHeight - 1][1] = mapObjects[sub][field][entry][3];
                                            cellData[sub][mapObjects[sub][3][entry][0] / tileWidth][mapObjects[sub][3][entry][1] / tileHeight - 1][2] = 0;
                                        }
                                    } else if (field == 6) {
                                        spawnRows[sub][entry][0] = kind;
                                        spawnRows[sub][entry][1] = code;
                                        spawnRows[sub][entry][2] = x;
                                        spawnRows[sub][entry][3] = y;
                                        if (extra != 0) {
                                            spawnRows[sub][entry][4] = extra;
                                        }
                                    }
                                }
                            }
                        }

                        // Field 3 is dropped once stamped, so layer 3 is drawn only through
                        // cellData.
                        mapObjects[sub][3] = null;
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs even when the maps were already loaded; loadImages does nothing while images is
            // set.
            this.loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds each non-empty image set from /mapimg2.pak, reading the archive once per set with
     * names /map2/<n>.png, and records each image's width and height. It relies on loadMap having
     * allocated imageSizes.
     */
    public final void loadImages() {
        if (this.images == null) {
            this.images = new Image[4][];

            for (int type = 0; type < this.images.length; ++type) {
                if (this.imageCounts[type] > 0) {
                    this.images[type] = new Image[this.imageCounts[type]];
                    if (this.images[type].length >= 1) {
                        int start = this.imageStart[type];
                        int pakVersion = 2;
                        String[] names = new String[this.images[type].length];

                        for (int k = 0; k < names.length; ++k) {
                            names[k] = "/map" + pakVersion + "/" + (start + k) + ".png";
                        }

                        this.pakData = PakLoader.readPak("/mapimg" + pakVersion + ".pak", names);

                        for (int k = 0; k < this.images[type].length; ++k) {
                            try {
                                // A decode failure is printed and leaves that slot null.
                                this.images[type][k] = Image.createImage(this.pakData[k], 0, this.pakData[k].length);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        for (int k = 0; k < this.images[type].length; ++k) {
                            this.imageSizes[type][k][0] = (short) this.images[type][k].getWidth();
                            this.imageSizes[type][k][1] = (short) this.images[type][k].getHeight();
                        }
                    }
                }
            }

            // Raw bytes are released once every set is decoded.
            this.pakData = null;
        }

    }

    /**
     * Subtracts the area's first file number from the hero cell's value to get a sub-map index;
     * with mapIndex 1 and a cell value of 2, currentMap is 2 - 0 = 2.
     */
    public final void setCurrentMap(int mapIndex) {
        currentMap = (byte) (mapData[mapIndex][heroSlot * 3] - mapTable[(mapIndex << 1) + 1]);
        this.currentLayer = this.mapObjects[currentMap];
        currentCells = this.cellData[currentMap];
    }

    /**
     * Draws one layer per call: 0 backgrounds, 2 and 4 objects, 3 the cell grid; any other value
     * draws nothing. Layers 2, 3 and 4 pass -camera.x and -camera.y as the final offsets, while
     * layer 0 passes 0, 0.
     */
    public final void drawLayer(Camera camera, int layer) {
        if (layer == 0 && this.currentLayer[0] != null) {
            for (int s = 0; s < this.currentLayer[0].length; ++s) {
                if (this.currentLayer[0][s][3] != 0) {
                    canvas.drawRegion(this.images[0][this.currentLayer[0][s][2]], 0, 0, this.imageSizes[0][this.currentLayer[0][s][2]][0], this.imageSizes[0][this.currentLayer[0][s][2]][1], this.currentLayer[0][s][0], this.currentLayer[0][s][1], 36, this.currentLayer[0][s][3], 0, 0);
                } else if (camera.x > 0) {
                    if (this.currentLayer[0][s][2] == 0) {
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 0 - camera.x / 10 % 128, this.currentLayer[0][s][1], 36, 0, 0);
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 0 - camera.x / 10 % 128 + 128, this.currentLayer[0][s][1], 36, 0, 0);
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 0 - camera.x / 10 % 128 + 256, this.currentLayer[0][s][1], 36, 0, 0);
                    } else {
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 0 - camera.x / 10 % 256, this.currentLayer[0][s][1], 36, 0, 0);
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 0 - camera.x / 10 % 256 + 256, this.currentLayer[0][s][1], 36, 0, 0);
                    }
                } else {
                    canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], this.currentLayer[0][s][0], this.currentLayer[0][s][1], 36, 0, 0);
                    if (this.currentLayer[0][s][2] == 0) {
                        canvas.drawImage(this.images[0][this.currentLayer[0][s][2]], 128, this.currentLayer[0][s][1], 36, 0, 0);
                    }
                }
            }
        }

        if (layer == 2 && this.currentLayer[2] != null) {
            for (int s = 0; s < this.currentLayer[2].length; ++s) {
                // Culls objects outside the view: stored y is the bottom edge, so an object is
                // kept when its span from y minus image height up to y meets the view vertically
                // and its x span meets it horizontally.
                if (this.currentLayer[2][s][0] + this.imageSizes[2][this.currentLayer[2][s][2]][0] >= camera.x && this.currentLayer[2][s][0] <= camera.x + camera.width && this.currentLayer[2][s][1] - this.imageSizes[2][this.currentLayer[2][s][2]][1] <= camera.y + camera.height && this.currentLayer[2][s][1] >= camera.y) {
                    if (this.currentLayer[2][s][3] != 0) {
                        canvas.drawRegion(this.images[2][this.currentLayer[2][s][2]], 0, 0, this.imageSizes[2][this.currentLayer[2][s][2]][0], this.imageSizes[2][this.currentLayer[2][s][2]][1], this.currentLayer[2][s][0], this.currentLayer[2][s][1], 36, this.currentLayer[2][s][3], -camera.x, -camera.y);
                    } else {
                        canvas.drawImage(this.images[2][this.currentLayer[2][s][2]], this.currentLayer[2][s][0], this.currentLayer[2][s][1], 36, -camera.x, -camera.y);
                    }
                }
            }
        }

        if (layer == 4 && this.currentLayer[4] != null) {
            for (int s = 0; s < this.currentLayer[4].length; ++s) {
                // Layer 4 objects take images and sizes from set 2, the same set as layer 2.
                if (this.currentLayer[4][s][0] + this.imageSizes[2][this.currentLayer[4][s][2]][0] >= camera.x && this.currentLayer[4][s][0] <= camera.x + camera.width && this.currentLayer[4][s][1] - this.imageSizes[2][this.currentLayer[4][s][2]][1] <= camera.y + camera.height && this.currentLayer[4][s][1] >= camera.y) {
                    if (this.currentLayer[4][s][3] != 0) {
                        canvas.drawRegion(this.images[2][this.currentLayer[4][s][2]], 0, 0, this.imageSizes[2][this.currentLayer[4][s][2]][0], this.imageSizes[2][this.currentLayer[4][s][2]][1], this.currentLayer[4][s][0], this.currentLayer[4][s][1], 36, this.currentLayer[4][s][3], -camera.x, -camera.y);
                    } else {
                        canvas.drawImage(this.images[2][this.currentLayer[4][s][2]], this.currentLayer[4][s][0], this.currentLayer[4][s][1], 36, -camera.x, -camera.y);
                    }
                }
            }
        }

        if (layer == 3) {
            // Scans from one column left of the view to the column holding its right edge;
            // camera.x 100 and width 240 give columns 5 to 21. Rows run bottom to top, so higher
            // rows are painted over lower ones.
            for (int col = camera.x / tileWidth - 1; col < (camera.x + camera.width) / tileWidth + 1; ++col) {
                for (int row = (camera.y + camera.height) / tileHeight; row >= camera.y / tileHeight; --row) {
                    if (col >= 0 && col < mapCols[currentMap] && row >= 0 && row < mapRows[currentMap] && currentCells[col][row][0] != -1 && currentCells[col][row][2] == 0) {
                        if (currentCells[col][row][1] != 0) {
                            // Adding tileHeight to the y offset undoes the row - 1 applied in
                            // loadMap: an object stored at y 96 sits in row 5 and is drawn at 80 +
                            // 16 = 96.
                            canvas.drawRegion(this.images[3][currentCells[col][row][0]], 0, 0, this.imageSizes[3][currentCells[col][row][0]][0], imageSizes[3][currentCells[col][row][0]][1], col * tileWidth, row * tileHeight, 36, this.currentCells[col][row][1], -camera.x, -camera.y + tileHeight);
                        } else {
                            canvas.drawImage(this.images[3][currentCells[col][row][0]], col * tileWidth, row * tileHeight, 36, -camera.x, -camera.y + tileHeight);
                        }
                    }
                }
            }
        }

    }

    /**
     * cellData, mapCols and mapRows are kept until the next loadMap replaces them.
     */
    public final void release() {
        mapObjects = null;
        images = null;
        currentCells = null;
        spawnRows = null;
        this.currentLayer = null;
        imageSizes = null;
    }
}
