/*
 * Renders an isometric tile map through an offscreen image used as a wrap-around buffer, then
 * draws a footprint trail, map objects, a bobbing feather and actors over it. setMap, loadMap and
 * initBuffers must run before render, since each reads sizes or objects the previous one set, and
 * render then fills a buffer-sized area around a centre cell. Each frame, updatePan shifts the pan
 * and map offsets by scrollDX/scrollDY; once a whole tile has been crossed, it repaints one strip
 * of the buffer and moves the split point offsetX/offsetY. paint draws the buffer in four pieces
 * around that split so the view appears seamless. moveHero and updateSpriteTiles turn actor pixel
 * positions back into cells for collision, height and entry lookups.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IsoMapView {

    public int mapNumber;
    private Image buffer;
    private TileMap map;
    private Game game;
    /**
     * centerTileX/centerTileY are the buffer tile column and row at the wrap split, and
     * offsetX/offsetY are that split in buffer pixels; scrollX and scrollY move both pairs
     * together and wrap them at the buffer edge.
     */
    private int tilesAcross,tilesDown,centerTileX,centerTileY,offsetX,offsetY;
    private int bufferWidth,bufferHeight,tileStepX,tileStepY;
    /**
     * Not a clip rectangle: setViewBounds leaves here the map column and row that a drawTileRow
     * call starts from.
     */
    private int clipX,clipY;
    public Graphics bufferGraphics;
    /**
     * Static, so every instance shares one screen origin; initBuffers resets it to 0,0.
     */
    public static int viewX,viewY;
    /**
     * Screen position of the buffer's split point; updatePan keeps each within one tile step of
     * zero.
     */
    private int panX,panY;
    public int scrollDY,scrollDX;
    /**
     * tileCol and tileRow are the map cell at the buffer's split corner; tileW and tileH cache the
     * half tile sizes for the scroll methods.
     */
    private int tileCol,tileRow,tileW,tileH;
    /**
     * Added with viewX/viewY to turn map pixels (tileToScreenX/Y results or actor x,y) into screen
     * pixels; updatePan shifts them by each scroll step without wrapping.
     */
    public int mapOffsetX,mapOffsetY;
    private Actor[] sprites;
    /**
     * Entry index set by moveHero, -1 when none matched; the getSpot methods read fields of this
     * entry.
     */
    public int heroHit;
    private int spriteCount;
    /**
     * Ring of 50 trail points, each short holding a coordinate whose lowest bit is replaced by a
     * direction flag; trailIndex is the next slot to write.
     */
    public short[] trailXs,trailYs;
    public int trailIndex;
    /**
     * Pixels added to the feather's y, or -1 while it is hidden; it starts at 0, so the feather is
     * drawn until setBobEnabled(false) is called.
     */
    private int bobOffset;
    public static int screenWidth=128,screenHeight=160;
    /**
     * When true, paint copies the raw buffer at 0,0 and draws nothing else.
     */
    public boolean fullView=false;

    public IsoMapView(Game game1) {
        game=game1;
        // Zero-filled slots count as empty in drawTrail.
        trailXs=new short[50];
        trailYs=new short[50];
        trailIndex=0;
    }

    /**
     * -1 turns the feather bob off. Turning it on sets the offset to the feather image height only
     * if it was off, so a shrunk value is kept.
     */
    public final void setBobEnabled(boolean f) {
        if(f) {
            if(bobOffset==-1) bobOffset=game.featherImage.getHeight();
        } else bobOffset=-1;
    }

    public final Actor getSprite(int i) {
        return sprites[i];
    }

    public final int spriteScreenX(Actor s) {
        return viewX+mapOffsetX+s.x;
    }

    public final int spriteScreenY(Actor s) {
        return viewY+mapOffsetY+s.y;
    }

    /**
     * Also points the map back at this view through its renderer field.
     */
    public final void setMap(TileMap ts) {
        map=ts;
        map.renderer=this;
    }

    public final void loadMap(int number) {
        mapNumber=number;
        map.load(game.assetLoader.openStream("w.fbw"),game.assetLoader,mapNumber);
        // Full tile steps used by render, so loadMap has to come before render.
        tileStepX=map.tileHalfWidth*2;
        tileStepY=map.tileHalfHeight*2;
    }

    /**
     * Converts a move of dx tile steps across and dy steps down from cell (x,y) into a map cell:
     * one step right is col+1,row-1 and one step down is col+1,row+1. Example: x=10, y=4, dx=-3,
     * dy=-6 gives clipX 1, clipY 1.
     */
    private void setViewBounds(int x,int y,int dx,int dy) {
        clipX=x+dx;
        clipY=y-dx;
        clipX+=dy;
        clipY+=dy;
    }

    /**
     * Projects a cell into map pixels: each column moves half a tile right and down, each row half
     * a tile left and down. With half sizes 16 and 8, cell (3,1) maps to (32,32).
     */
    public final int tileToScreenX(int col,int row) {
        return(col-row)*map.tileHalfWidth;
    }

    public final int tileToScreenY(int col,int row) {
        return (col+row)*map.tileHalfHeight;
    }

    public final void placeHero(int col,int row) {
        // slot 0 exists only after initBuffers allocates the array; the hero sits half a tile
        // below the projected point, and its cell and height are refreshed at the end.
        if(sprites[0] == null) {
            sprites[0]=new Actor("FURBY",0,0,2,game.characterAnim);
            spriteCount=1;
        }
        sprites[0].x=tileToScreenX(col,row);
        sprites[0].y=tileToScreenY(col,row)+map.tileHalfHeight;
        updateSpriteTiles();
    }

    public final void initBuffers() {
        int stepX,stepY,across,down,w,h;
        stepX=map.tileHalfWidth*2;
        stepY=map.tileHalfHeight*2;
        viewX=0;
        viewY=0;
        // One tile more than fits, plus another when the screen is not a whole number of tiles, so
        // a part-scrolled view stays covered: 128 wide at 32 per step gives 5 columns, 160 high at
        // 16 gives 11 rows, a 160x176 buffer.
        across=(screenWidth/stepX)+1+((screenWidth%stepX)>0 ? 1 :0);
        down=(screenHeight/stepY)+1+((screenHeight%stepY)>0 ? 1 :0);
        tilesAcross=across;
        tilesDown=down;
        System.out.println("TilesX = "+tilesAcross);
        System.out.println("TilesY = "+tilesDown);
        w=across*stepX;
        h=down*stepY;
        bufferWidth=w;
        bufferHeight=h;
        buffer=Image.createImage(w,h);
        bufferGraphics=buffer.getGraphics();
        // Replaces the actor slots, dropping any hero placed earlier.
        sprites=new Actor[5];
    }
    //Full screen buffer render

    public final void render(Graphics g,int col,int row) {
        fillBlack(g,0,0,bufferWidth,bufferHeight);
        centerTileX=tilesAcross/2;
        centerTileY=tilesDown/2;

        offsetX=centerTileX*tileStepX;
        offsetY=centerTileY*tileStepY;
        // Places the split so the centre cell lands mid-screen: 5 columns, split 64, width 160 and
        // half width 16 give 64 - (160-64-16) = -16.
        panX=screenWidth/2-(bufferWidth-offsetX-(map.tileHalfWidth *(tilesAcross %2)));
        panY=screenHeight/2-(bufferHeight-offsetY-(map.tileHalfHeight *(tilesDown %2)));

        tileCol=col;
        tileRow=row;
        col+=tilesAcross-centerTileX*2;
        // Chosen so the centre point of cell (col,row), as placeHero computes it, lands at
        // mid-screen regardless of viewX/viewY.
        mapOffsetX=screenWidth/2-tileToScreenX(tileCol,tileRow)-viewX;
        mapOffsetY=screenHeight/2-map.tileHalfHeight-tileToScreenY(tileCol,tileRow)-viewY;
 
        tileW=map.tileHalfWidth;
        tileH=map.tileHalfHeight;
        
        setViewBounds(col,row,-(tilesAcross-centerTileX),-(tilesDown-centerTileY));
        int startCol=clipX;
        int startRow=clipY;
        // From here tileCol/tileRow hold the cell at the split corner, which scrollX and scrollY
        // step from.
        tileCol=startCol;
        tileRow=startRow;
        drawTileRow(g,startCol,startRow,offsetX-map.tileHalfWidth,offsetY-map.tileHalfHeight,bufferHeight,offsetX,offsetY,bufferWidth,bufferHeight);
        
        // Each remaining quadrant starts from the first one's cell, moved by the tile columns
        // right of the split, the rows below it, or both.
        setViewBounds(startCol,startRow,tilesAcross-centerTileX,0);
        int leftX=offsetX-centerTileX*map.tileHalfWidth*2;
        drawTileRow(g,clipX,clipY,leftX-map.tileHalfWidth,offsetY-map.tileHalfHeight,bufferHeight,leftX,offsetY,offsetX,bufferHeight);
        
        setViewBounds(startCol,startRow,0,tilesDown-centerTileY);
        int topY=offsetY-centerTileY*map.tileHalfHeight*2;
        drawTileRow(g,clipX,clipY,offsetX-map.tileHalfWidth,topY-map.tileHalfHeight,offsetY,offsetX,topY,bufferWidth,offsetY);
        
        setViewBounds(startCol,startRow,tilesAcross-centerTileX,tilesDown-centerTileY);
        drawTileRow(g,clipX,clipY,leftX-map.tileHalfWidth,topY-map.tileHalfHeight,offsetY,leftX,topY,offsetX,offsetY);
    }

    /**
     * Walks screen rows half a tile apart, starting one tile above (x1,y1) so tiles reaching up
     * from above are caught; even row r starts at cell (col-1+r/2, row-1+r/2), odd rows half a
     * tile right and one column further, and each step right is col+1,row-1. Draws are clipped to
     * (x2,y3)-(x3,y4); rows stop once y reaches the limit taken from y2, which grows each row by
     * the tallest height and layer met, so raised cells lower down that reach into the area still
     * draw.
     */
    private void drawTileRow(Graphics g,int col,int row,int x1,int y1,int y2,int x2,int y3,int x3,int y4) {
        int startCol,startRow,x,y,n,limit,rowIndex,tileX,tileY,maxHeight,maxLayer;
        startCol=col-1;
        startRow=row-1;
        y=y1-map.tileHeight;
        limit=y2;
        // The limit grows by half a tile for each step the lower start coordinate lies below zero;
        // start column -3 with row 2 adds three half tiles.
        if((startCol<0)||(startRow<0)){
            n=Math.min(startCol,startRow);
            limit+=map.tileHalfHeight*Math.abs(n);
        }
        rowIndex=0;
        for(;y<limit;rowIndex++) {
            tileX=startCol;
            tileY=startRow;
            x=x1;
            //Even , odd
            if(rowIndex%2==1) {
                x+=map.tileHalfWidth;
                tileX+=1+(rowIndex/2);
                tileY+=rowIndex/2;
            } else {
                tileX+=rowIndex/2;
                tileY+=rowIndex/2;
            }
            maxHeight=0;
            maxLayer=0;
            for(;x<x3;x+=map.tileHalfWidth*2) {
                if(tileX<0||tileY<0||tileX>=map.mapWidth||tileY>=map.mapHeight) {
                    // One past the map's bottom corner, the corner cell is drawn a full tile
                    // higher, which is its own projected position.
                    if(tileX==map.mapWidth&&tileY==map.mapHeight) {
                        if(map.getTileData(tileX-1,tileY-1)!=-1)
                        drawTile(g,x,y-map.tileHalfHeight*2,map.getTileIndex(tileX-1,tileY-1),map.getCellGroup(tileX-1,tileY-1),map.getCellTileIndex(tileX-1,tileY-1),map.getCellHeight(tileX-1,tileY-1),x2,y3,x3,y4);
                    }
                } else {
                    if(map.getTileData(tileX,tileY)!=-1) {
                        // On the last column or row, the neighbour one row or column back is
                        // redrawn at its own projected offset before this cell, so the cell paints
                        // over it.
                        if(tileX==map.mapWidth-1&&tileY>0&&map.getTileData(tileX,tileY-1)!=-1)
                            drawTile(g,x+map.tileHalfWidth,y-map.tileHalfHeight,map.getTileIndex(tileX,tileY-1),map.getCellGroup(tileX,tileY-1),map.getCellTileIndex(tileX,tileY-1),map.getCellHeight(tileX,tileY-1),x2,y3,x3,y4);
                        else if(tileY==map.mapHeight-1&&tileX>0&&map.getTileData(tileX-1,tileY)!=-1)
                            drawTile(g,x-map.tileHalfWidth,y-map.tileHalfHeight,map.getTileIndex(tileX-1,tileY),map.getCellGroup(tileX-1,tileY),map.getCellTileIndex(tileX-1,tileY),map.getCellHeight(tileX-1,tileY),x2,y3,x3,y4);
                        drawTile(g,x,y,map.getTileIndex(tileX,tileY),map.getCellGroup(tileX,tileY),map.getCellTileIndex(tileX,tileY),map.getCellHeight(tileX,tileY),x2,y3,x3,y4);
                        n=map.getCellLayer(tileX,tileY);
                        maxHeight=Math.max(maxHeight,map.getCellHeight(tileX,tileY));
                        maxLayer=Math.max(maxLayer,n);
                    }                   
                }
                tileX++;
                tileY--;              
            }
            y+=map.tileHalfHeight;
            limit+=(map.heightStep*maxHeight)+map.tileHalfHeight*2*maxLayer;
        }
    }
    
    /**
     * For levels above 0, stacks levels+1 copies of the base sprite one heightStep apart from
     * baseY-levels*heightStep down to baseY, so levels 2 draws at -2, -1 and 0 steps; copies
     * outside the (x1,y1)-(x2,y2) region are skipped.
     */
    private void drawTileStack(Graphics g,int x,int y,int tset,int tid,int levels,int x1,int y1,int x2,int y2) {
        int w=map.getBaseSpriteValue(tid,tset,2);
        int h=map.getBaseSpriteValue(tid,tset,3);
        int srcX=map.getBaseSpriteValue(tid,tset,0);
        int srcY=map.getBaseSpriteValue(tid,tset,1);
        Image im=map.getImage(tset);
        int drawX=x+map.getBaseSpriteValue(tid,tset,4);
        int baseY=y+map.getBaseSpriteValue(tid,tset,5);
        int drawY=baseY-levels*map.heightStep;
        if(levels>0) levels++;
        for(int level=0;level<levels;level++) {
            if(rectsOverlap(drawX,drawY,w,h,x1,y1,x2-x1,y2-y1)) {
                g.setClip(drawX,drawY,w,h);
                g.clipRect(x1,y1,x2-x1,y2-y1);
                // Drawing the whole sheet shifted by the source corner, under the clip, shows only
                // the sprite's own rectangle.
                g.drawImage(im,drawX-srcX,drawY-srcY,Graphics.TOP | Graphics.LEFT);
            }
            drawY+=map.heightStep;
        }
    }

    /**
     * Draws the stack first when the cell has height and a stack tile, then the top sprite raised
     * by height*heightStep over it; left/top/right/bottom bound the region being repainted.
     */
    private void drawTile(Graphics g,int x,int y,int tile,int tset,int stackTile,int height,int left,int top,int right,int bottom) {
        int w=map.getSpriteValue(tile,tset,2);
        int h=map.getSpriteValue(tile,tset,3);
        int srcX=map.getSpriteValue(tile,tset,0);
        int srcY=map.getSpriteValue(tile,tset,1);
        Image im=map.getImage(tset);
        int offY=map.getSpriteValue(tile,tset,5);
        if(height>0&&stackTile!=-1)
        drawTileStack(g,x,y-(offY<0 ? offY :0),tset,stackTile,height,left,top,right,bottom);
        int drawX=x+map.getSpriteValue(tile,tset,4);
        int baseY=y+offY;
        int drawY=baseY-height*map.heightStep;
        if(rectsOverlap(drawX,drawY,w,h,left,top,right-left,bottom-top)){
        g.setClip(drawX,drawY,w,h);
        g.clipRect(left,top,right-left,bottom-top);
        g.drawImage(im,drawX-srcX,drawY-srcY,Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Argument 0 repaints the column at the split, above and below offsetY, with the map column
     * tilesAcross steps right of the split cell, then moves the split right, wrapping to 0; any
     * other argument first moves the split left, wrapping to the last column, then repaints it
     * from the left.
     */
    private void scrollX(int i) {
        if(i==0) {
            // Blacking out first keeps old tiles from showing through the transparent parts of new
            // ones.
            fillBlack(bufferGraphics,offsetX,0,map.tileWidth,bufferHeight);
            setViewBounds(tileCol-1,tileRow-1,tilesAcross,tilesDown-centerTileY);
            int topY=offsetY-centerTileY*map.tileHeight;
            drawTileRow(bufferGraphics,clipX,clipY,offsetX-tileW,topY-tileH-map.tileHeight,offsetY,offsetX,topY,offsetX+map.tileWidth,offsetY);
            setViewBounds(tileCol-1,tileRow-1,tilesAcross,0);
            drawTileRow(bufferGraphics,clipX,clipY,offsetX-tileW,offsetY-tileH-map.tileHeight,bufferHeight,offsetX,offsetY,offsetX+map.tileWidth,bufferHeight);
            tileCol++;
            tileRow--;
            centerTileX++;
            offsetX+=map.tileWidth;
            if(centerTileX==tilesAcross) {
                centerTileX=0;
                offsetX=0;
            }
        } else {
            centerTileX--;
            offsetX-=map.tileWidth;
            if(centerTileX<0||offsetX<0) {
                centerTileX=tilesAcross-1;
                offsetX=bufferWidth-map.tileWidth;
            }
            tileCol--;
            tileRow++;
            fillBlack(bufferGraphics,offsetX,0,map.tileWidth,bufferHeight);
            setViewBounds(tileCol -1,tileRow-1,0,tilesDown-centerTileY);
            int topY=offsetY-centerTileY*map.tileHeight;
            drawTileRow(bufferGraphics,clipX,clipY,offsetX-tileW,topY-tileH-map.tileHeight,offsetY,offsetX,topY,offsetX+map.tileWidth,offsetY);
            drawTileRow(bufferGraphics,tileCol-1,tileRow-1,offsetX-tileW,offsetY-tileH-map.tileHeight,bufferHeight,offsetX,offsetY,offsetX+map.tileWidth,bufferHeight);
        }
    }

    /**
     * Argument 0 repaints the row at the split, on both sides of offsetX, with the map row
     * tilesDown steps below the split cell, then moves the split down, wrapping to 0; any other
     * argument moves the split up first and repaints it from above.
     */
    private void scrollY(int i) {
        if(i==0) {
            fillBlack(bufferGraphics,0,offsetY,bufferWidth,map.tileHeight);
            setViewBounds(tileCol-1,tileRow-1,0,tilesDown);
            drawTileRow(bufferGraphics,clipX,clipY,offsetX-tileW,offsetY-tileH-map.tileHeight,offsetY+map.tileHeight,offsetX,offsetY,bufferWidth,offsetY+map.tileHeight);
            setViewBounds(tileCol-1,tileRow-1,tilesAcross-centerTileX,tilesDown);
            int leftX=offsetX-centerTileX*map.tileWidth;
            drawTileRow(bufferGraphics,clipX,clipY,leftX-tileW,offsetY-tileH-map.tileHeight,offsetY+map.tileHeight,leftX,offsetY,offsetX,offsetY+map.tileHeight);
            tileCol++;
            tileRow++;
            centerTileY++;
            offsetY+=map.tileHeight;
            if(centerTileY==tilesDown) {
                centerTileY=0;
                offsetY=0;
            }
        } else {
            centerTileY--;
            offsetY-=map.tileHeight;
            if(centerTileY<0) {
                centerTileY=tilesDown-1;
                offsetY=bufferHeight-map.tileHeight;
            }
            tileCol--;
            tileRow--;
            fillBlack(bufferGraphics,0,offsetY,bufferWidth,map.tileHeight);
            drawTileRow(bufferGraphics,tileCol-1,tileRow-1,offsetX-tileW,offsetY-tileH-map.tileHeight,offsetY+map.tileHeight,offsetX,offsetY,bufferWidth,offsetY+map.tileHeight);
            setViewBounds(tileCol,tileRow,tilesAcross-centerTileX,0);
            int leftX=offsetX-centerTileX*map.tileWidth;
            // Subtracting one here gives the same start as setViewBounds on tileCol-1 and
            // tileRow-1.
            drawTileRow(bufferGraphics,clipX-1,clipY-1,leftX-tileW,offsetY-tileH-map.tileHeight,offsetY+map.tileHeight,leftX,offsetY,offsetX,offsetY+map.tileHeight);
        }
    }

    /**
     * g keeps this rectangle as its clip afterwards.
     */
    private static void fillBlack(Graphics g,int x, int y, int w, int h) {
        g.setClip(x,y,w,h);
        g.setColor(0);
        g.fillRect(x,y,w,h);
    }

    /**
     * Four clipped copies put buffer point (offsetX,offsetY) at (x,y): with width 160 and offsetX
     * 64, x to x+96 shows buffer 64-160 and x+96 onward shows 0-64.
     */
    private void drawWrappedBuffer(Graphics g,int x,int y) {
        g.setClip(x,y,bufferWidth-offsetX,bufferHeight-offsetY);
        g.drawImage(buffer,x-offsetX,y-offsetY,Graphics.TOP | Graphics.LEFT);

        g.setClip(x+(bufferWidth-offsetX),y,offsetX,bufferHeight-offsetY);
        g.drawImage(buffer,x+(bufferWidth-offsetX),y-offsetY,Graphics.TOP | Graphics.LEFT);

        g.setClip(x,y+(bufferHeight-offsetY),bufferWidth-offsetX,offsetY);
        g.drawImage(buffer,x-offsetX,y+(bufferHeight-offsetY),Graphics.TOP | Graphics.LEFT);

        g.setClip(x+(bufferWidth-offsetX),y+(bufferHeight-offsetY),offsetX,offsetY);
        g.drawImage(buffer,x+(bufferWidth-offsetX),y+(bufferHeight-offsetY),Graphics.TOP | Graphics.LEFT);
    }

    private static void setViewClip(Graphics g) {
        g.setClip(viewX,viewY,screenWidth,screenHeight);
    }

    /**
     * Inverts the projection in fixed point with 10 fraction bits, so both quotients are summed
     * before the shift floors them: with tile size 32x16, point (32,32) gives (2048+1024)>>10 = 3,
     * and the row method gives 1.
     */
    public final int screenToTileCol(int x,int y) {
        return (((y<<10)/map.tileHeight)+((x<<10)/map.tileWidth))>>10;
    }

    public final int screenToTileRow(int x,int y) {
        return(((y<<10)/map.tileHeight)-((x<<10)/map.tileWidth))>>10;
    }

    /**
     * Pixels one height level raises a tile or actor.
     */
    public final int getRowHeight() {
        return map.heightStep;
    }

    /**
     * Overwrites the hero's stored x,y, which movement and drawSprite also read.
     */
    public final void drawHero(Graphics g,int x, int y) {
        sprites[0].x=x;
        sprites[0].y=y+30;
        sprites[0].draw(g,0,0);
    }

    /**
     * Draws the actor lifted by its cell height, then redraws the scenery listed for its cell,
     * clipped to its bounds, so the parts in front cover it again.
     */
    private void drawSprite(Graphics g,Actor s) {
        int x = viewX+mapOffsetX;
        int y = viewY+mapOffsetY;
        int lift=s.cellHeight*map.heightStep;
        s.draw(g,x,y-lift);
        // Bounds must be current before the clip boxes below are built.
        s.updateBounds();
        int index;
        if((index=map.findTableIndex(s.cellCol, s.cellRow))!=-1) drawOverlay(g,index,x,y,x+s.x+s.minX,y+s.y+s.minY-lift,s.maxX-s.minX,s.maxY-s.minY);
        index=map.getCellType(s.cellCol, s.cellRow);
        int subType=map.getCellSubType(s.cellCol, s.cellRow);
        if(index!=-1) map.drawClipped(g,index,x,y,x+s.x+s.minX,y+s.y+s.minY-lift,x+s.x+s.maxX,y+s.y+s.maxY-lift);
        if(subType!=-1) map.drawClipped(g,subType,x,y,x+s.x+s.minX,y+s.y+s.minY-lift,x+s.x+s.maxX,y+s.y+s.maxY-lift);
    }

    /**
     * Entry 0 of the row is skipped; later entries are cell numbers row*mapWidth+col, so 47 on a
     * 20-wide map is column 7, row 2, drawn half a tile left as drawTileRow does.
     */
    public final void drawOverlay(Graphics g,int table,int x,int y,int x1,int y1,int w,int h) {
        short cells[]=map.getTableRow(table);
        for(int i=1;i<cells.length;i++) {
            int cell=cells[i];
            int col=cell%map.mapWidth;
            int row=cell/map.mapWidth;
            if(map.getTileData(col,row)!=-1)
            drawTile(g,x+tileToScreenX(col,row)-map.tileHalfWidth,y+tileToScreenY(col,row),map.getTileIndex(col,row),map.getCellGroup(col,row),map.getCellTileIndex(col,row),map.getCellHeight(col,row),x1,y1,x1+w,y1+h);
        }
    }

    private void drawSprites(Graphics g) {
        for(int i = 0; i <spriteCount;i++) {
            drawSprite(g,sprites[i]);
        }
    }

    private void drawMapObjects(Graphics g) {
        for(int i=0;i<map.getObjectCount();i++)
          map.drawObject(g,i,viewX+mapOffsetX,viewY+mapOffsetY);
    }

    /**
     * Drawing order sets stacking: buffer, trail, objects, feather, then actors.
     */
    public final void paint(Graphics g) {
        if(fullView) {
            g.setClip(0,0,bufferWidth,bufferHeight);
            g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
            return;
        }      
        drawWrappedBuffer(g,viewX+panX,viewY+panY);
        drawTrail(g,viewX+mapOffsetX,viewY+mapOffsetY);
        drawMapObjects(g);
        drawFeather(g);
        drawSprites(g);
    }

  private void drawFeather(Graphics g) {
    setViewClip(g);
    if(bobOffset!=-1)
    {
        // Needs the hero in slot 0; the bottom-centre anchor sits above the hero by its width plus
        // half the feather height, then moves down by bobOffset.
        g.drawImage(game.featherImage,viewX+mapOffsetX+sprites[0].x,viewY+mapOffsetY+sprites[0].y-sprites[0].getWidth()-(game.featherImage.getHeight()/2)+bobOffset,Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

    public final void clearTrail() {
        for(int j=0;j<50;j++) {
            trailYs[j]=trailXs[j]=0;
        }
    }

    /**
     * Bit 0 of each coordinate is replaced by bit 0 of b: x 37 with b 1 stores 37, read back as 36
     * with flag 1.
     */
    public final void addTrailPoint(int x,int y,int b) {
            trailXs[trailIndex]=(short)(x&0xfffe|b&1);
            trailYs[trailIndex]=(short)(y&0xfffe|b&1);
            if(x<0) trailXs[trailIndex]|=0x8000;
            if(y<0) trailYs[trailIndex]|=0x8000;
            // Once 50 points exist, the oldest is overwritten.
            if(++trailIndex>=50)
                trailIndex=0;
    }

    private void drawTrail(Graphics g,int x,int y) {
        for(int i = 0;i<50;i++)
        {
            // The flag is read from x only but removed from both, since addTrailPoint wrote it
            // into each.
            int dir = trailXs[i] & 1;
            int px = trailXs[i] - dir;
            int py = trailYs[i] - dir;
            // Slots holding 0 in both coordinates count as empty, which is the state clearTrail leaves.
            if(px==0 && py==0) continue;
                setViewClip(g);
            // Two 2-pixel strokes one pixel apart, slanting left for flag 1 and right otherwise.
            if(dir == 1)
            {
                g.setColor(0xA68131);
                g.drawLine(x+px, y+py, x+px - 2, y+py + 1);
                g.setColor(0xC09E55);
                g.drawLine(x+px, y+py + 1, x+px - 2, y+py + 2);
            }
            else
            {
                g.setColor(0xA68131);
                g.drawLine(x+px, y+py, x+px + 2, y+py + 1);
                g.setColor(0xC09E55);
                g.drawLine(x+px, y+py + 1, x+px + 2, y+py + 2);
            }
        }
    }

    /**
     * Checks the cell, then its neighbour in direction d (0 row-1, 1 col-1, 2 row+1, else col+1),
     * returning the first entry whose fields 0 and 1 match, else -1.
     */
    private int findTileInDirection(int col,int row,int d) {
        int entry,entryCol;
        for(int k=0;k<2;k++) {
            for(entry=0;entry<map.getEntryCount();entry++) {
                entryCol=map.getEntryField(entry,0);
                int entryRow=map.getEntryField(entry,1);
                if(col==entryCol&&row==entryRow) {
                    return entry;
                }
            }
            switch(d) {
                case 0: {
                    row--;
                } break;
                case 1: {
                    col--;
                } break;
                case 2: {
                    row++;
                } break;
                default: {
                    col++;
                } break;
            }
        }
        return -1;
    }

    public final void moveHero(int dx,int dy) {
        // Probes three steps ahead; the hero moves one step only onto an in-bounds cell where
        // isCellSolid holds and the height is within one of the stored cellHeight, which this
        // method does not refresh (height 2 to 3 moves, 2 to 4 freezes).
        int c = screenToTileCol(sprites[0].x + dx*3,sprites[0].y + dy*3);
        int r = screenToTileRow(sprites[0].x + dx*3,sprites[0].y + dy*3);
        if(map.inBounds(c,r) && map.isCellSolid(c,r)) {
        int h = map.getCellHeight(c,r);
            if(Math.abs(sprites[0].cellHeight - h)<=1) {
                sprites[0].x+=dx;
                sprites[0].y+=dy;
            } else {
                scrollDX=0;
                scrollDY=0;
                sprites[0].frozen=true;
            }
        } else {
            scrollDX=0;
            scrollDY=0;
            sprites[0].frozen=true;
        }
        heroHit=findTileInDirection(c,r,sprites[0].slotIndex);
    }

    public final void shrinkBob() {
        if(bobOffset!=-1)
        {
            // Two thirds, rounded down: 12 becomes 8, 1 becomes 0.
            bobOffset<<=1;
            bobOffset/=3;
        }
    }

    public final void updateSpriteTiles() {
        for (int i=0;i<spriteCount;i++) {
            sprites[i].cellCol=screenToTileCol(sprites[i].x,sprites[i].y);
            sprites[i].cellRow=screenToTileRow(sprites[i].x,sprites[i].y);
            sprites[i].cellHeight=map.getCellHeight(sprites[i].cellCol,sprites[i].cellRow);
        }
    }

    /**
     * With a 32-pixel tile, panX -2 and scrollDX +4 gives 2, so scrollX(1) runs and panX becomes
     * -30; panX -30 with -4 gives -34, so scrollX(0) runs and panX becomes -2.
     */
    public final void updatePan() {
        panX+=scrollDX;
        panY+=scrollDY;
        mapOffsetX+=scrollDX;
        mapOffsetY+=scrollDY;

        if(panX > 0 || panX <= -map.tileHalfWidth*2) {            
            if(scrollDX > 0) {
                scrollX(1);
                panX = -(((map.tileHalfWidth)*2)-Math.abs(panX));
            } else if(scrollDX < 0) {
                scrollX(0);
                panX%=(map.tileHalfWidth)*2;
            }
        }
        
        if(panY > 0 || panY <= -map.tileHalfHeight*2) {             
           if(scrollDY > 0) {
               scrollY(1);
               panY=-((map.tileHalfHeight)*2-Math.abs(panY));
            } else if(scrollDY < 0) {
               scrollY(0);
               panY%=(map.tileHalfHeight)*2;
            }
        }
    }

    public static boolean rectsOverlap(int x, int y, int w, int h, int x1, int y1, int w1, int h1) {
        // Strict tests: edge-touching or zero-size rectangles never overlap, so (0,0,10,10) and
        // (10,0,5,5) give false.
        return x+w > x1 && y+h > y1 && x1+w1 > x && y1+h1 > y;
    }

    /**
     * Entry fields are read at heroHit, which moveHero leaves at -1 when nothing matched.
     */
    public final int getSpotAmount() {
        return map.getEntryField(heroHit,4);
    }

    public final int getSpotKind() {
        return map.getEntryField(heroHit,2);
    }

    public final int getSpotValue() {
        return map.getEntryField(heroHit,3);
    }
}
