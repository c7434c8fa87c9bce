package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class that provides useful graphics calls for many different
 * functions.
 *
 * */

public final class GfxUtil
{
    /**
     * Anchor used by drawImageWithAnchor and drawOutlinedString. 20 is Graphics.TOP |
     * Graphics.LEFT (16 + 4), the same value the other helpers pass literally.
     */
    public static int anchor = 20; //Default anchor
    
    private static byte[] pngHeader  = {(byte)137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * Bytes written after the stored body. These 12 bytes are also counted in that buffer size.
     */
    private static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, (byte)174, 66, 96, (byte)130};
    
    //Final sine table
    private static int[] sineTable =
    {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56,
        62, 68, 74, 80, 86, 92, 98, 104, 109, 115,
        121, 126, 132, 137, 142, 147, 152, 157, 162, 167,
        172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239,
        241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
        255, 255, 256, 256
    };
    
    /**
     * Seeded from the clock, so sequences differ between runs. It is shared by randomRange and
     * randomInt.
     */
    private static Random random = new Random(System.currentTimeMillis());
    
    
    static
    {
        //Create and read a 1x1 image once when the class is loaded
        Image top1px = Image.createImage(1, 1);
        top1px.getRGB(new int[1], 0, 1, 0, 0, 1, 1);
    } //static
    
    
    //------------------------------------------------------------------
    //
    // Draw tiled frames (static member function)
    //      Builds a frame from three images loaded from resources.
    //      Note: image resources in the order: (0) left/right edge
    //             (1) top/bottom edge (2) corners
    // ----------------------------------------------------------------
    public static void drawTiledFrame(Graphics g, Image[] hpieces, int nstepx, 
        int nstepy, int nwidth, int nheight, boolean region)
    {
        int nedgeh, nmiddlew, nmiddleh;

        // The images come from the resources /0.png, /1.png and /2.png, and they replace the array
        // passed in. Horizontal positions are fixed between x = 4 and x = 236.
        try
        {
            hpieces = new Image[3];
            //load image source
            for (int i = 0; i < 3; i++) 
            {
                hpieces[i] = Image.createImage("/" + i + ".png");
            }//for
        } 
        catch (IOException ex) 
        {
            ex.printStackTrace();
        }//try

        //compute the width/height for the left-edge and middle tiles
        hpieces[0].getWidth();
        nedgeh = hpieces[0].getHeight();
        nmiddlew = hpieces[1].getWidth();
        nmiddleh = hpieces[1].getHeight();

        //compute the dimension of corner pieces
        int ncornerw = hpieces[2].getWidth();
        int ncornerh = hpieces[2].getHeight();

        //Fill the middle space between bottom and top
        g.setColor(0xD4BB87);
        // The fill runs from x = ncornerw + 4 to 236. Its height leaves room for the top and
        // bottom strips. For example, ncornerw 10 fills 222 pixels starting at x = 14.
        g.fillRect(ncornerw + 4, nstepy + 8, 232 - ncornerw, nheight - 8 - (nmiddleh << 1));        
        
        //Draw from top and bottom with the middle piece
        for (int i = ncornerw + 4; i < 236 - ncornerw; i += nmiddlew) 
        {
            // The top strip is at nstepy + 8. The bottom strip ends at nstepy + nheight - 8. The
            // step is a whole tile width, so the last tile may extend past 236 - ncornerw.
            g.drawImage(hpieces[1], i, nstepy + 8, 20);
            g.drawImage(hpieces[1], i, nstepy + nheight - 8 - nmiddleh, 20);
        }//for

        //Draw from left/right side with the left-edge piece
        for (int ny = nstepy + ncornerh; ny < nstepy + nheight - ncornerh; ny += nedgeh) 
        {
            // The edge columns line up with the corner columns: x = 4 on the left and 236 -
            // ncornerw on the right.
            g.drawImage(hpieces[0], 4, ny, 20);
            g.drawImage(hpieces[0], 236 - ncornerw, ny, 20);
        }//for

        //Last, draw the four corner pieces
        g.drawImage(hpieces[2], 4, nstepy, 20);
        // The bottom corners reuse the corner image with transform 1, which is a vertical mirror
        // in Sprite terms. That path also resets the clip to the full 240x320.
        drawImageOrRegion(g, hpieces[2], 4, nstepy + nheight - ncornerh, 1);
        
        g.drawImage(hpieces[2], 236 - ncornerw, nstepy, 20);
        drawImageOrRegion(g, hpieces[2], 236 - ncornerw, nstepy + nheight - ncornerh, 1);
        
    } //drawTiledFrame


    //------------------------------------------------------------------
    //
    // draw a box with a shadow using graphic functions
    // ----------------------------------------------------------------    
    public static void drawShadowedBox(
        Graphics g, Image hshadow, int nstepx, int nstepy,
        int nwidth, int nheight, boolean region) 
    {
        // Builds a box from one corner image. It draws four lines across the top and bottom and
        // seven down each side, then the inside, then the corner in four transforms. The edge
        // lines stop ncornerw or ncornerh short of each end so they meet the corners.
        int ncornerw, nfillw;
            ncornerw = hshadow.getWidth();
        int ncornerh = hshadow.getHeight();

        //Outer line of top and bottom
        g.setColor(0x9B6800);
        // Each horizontal line is nwidth - 2 * ncornerw long. For example, nwidth 100 with an
        // 8-pixel corner gives 84 pixels starting at nstepx + 8.
        g.fillRect(ncornerw + nstepx, nstepy, (nwidth - (ncornerw << 1)), 1);
        g.fillRect(ncornerw + nstepx, (nstepy + nheight - 1), (nwidth - (ncornerw << 1)), 1);

        //Second line of top and bottom
        g.setColor(0xFFD572);
        g.fillRect(ncornerw + nstepx, 1 + nstepy, (nwidth - (ncornerw << 1)), 1);
        // Bottom lines count upward from nstepy + nheight - 1, mirroring the top lines at nstepy,
        // nstepy + 1, and so on.
        g.fillRect(ncornerw + nstepx, nstepy - 2 + nheight, (nwidth - (ncornerw << 1)), 1);

        //Third line of top and bottom
        g.setColor(0x713C01);
        g.fillRect(ncornerw + nstepx, 2 + nstepy, (nwidth - (ncornerw << 1)), 1);
        g.fillRect(ncornerw + nstepx, nstepy - 3 + nheight, (nwidth - (ncornerw << 1)), 1);

        //Fourth line of top and bottom
        g.setColor(0x330700);
        g.fillRect(ncornerw + nstepx, 3 + nstepy, (nwidth - (ncornerw << 1)), 1);
        g.fillRect(ncornerw + nstepx, nstepy - 4 + nheight, (nwidth - (ncornerw << 1)), 1);

        //Outer line of left and right sides
        g.setColor(0x9B6800);
        // Side lines start at nstepy + ncornerh and run nheight - 2 * ncornerh rows, so they also
        // stop at the corners.
        g.fillRect(nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 1), ncornerh + nstepy, 1, (nheight - (ncornerh << 1)));

        //Second line of left and right sides
        g.setColor(0xE5B13F);
        g.fillRect(1 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 2), ncornerh + nstepy, 1, nheight - (ncornerh << 1));

        //Third line of left and right sides
        g.setColor(0x713C01);
        g.fillRect(2 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 3), ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        
        //Fourth line of left and right sides
        g.setColor(0xFFD572);
        g.fillRect(3 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 4), ncornerh + nstepy, 1, nheight - (ncornerh << 1));

        //Fifth line of left and right sides
        g.setColor(0x713C01);
        g.fillRect(4 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 5), ncornerh + nstepy, 1, nheight - (ncornerh << 1));

        //Sixth line of left and right sides
        g.setColor(0x9B6800);
        g.fillRect(5 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 6), ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        
        //Seventh line of left and right sides
        g.setColor(0x330700);
        g.fillRect(6 + nstepx, ncornerh + nstepy, 1, nheight - (ncornerh << 1));
        g.fillRect((nwidth + nstepx - 7), ncornerh + nstepy, 1, nheight - (ncornerh << 1));

        //fill the inside space of the object
        if (region) 
        {
            // The inset of 7 from the sides and 4 from the top and bottom keeps the fill just
            // inside the seven side lines and four horizontal lines.
            int nfillh = nheight - 8;
            nfillw = nwidth -14;
            int nfilly = nstepy + 4;
            int nfillx = nstepx + 7;
            
            //ARGB color of 0xB2220B07 as Integer
            int ncolor = 0xB2220B07;
            
            //modify the filling size/color if it's different
            boolean bRefill = false;
            // drawRGB is called with processAlpha true, so the top byte 0xB2 (178 of 255) makes
            // the fill translucent. The corner draws below replace this clip.
            g.setClip(nfillx, nfilly, nfillw, nfillh);
            // Checking only rgbBuffer[0] is enough because the whole buffer is always filled with
            // one color.
            if (rgbBuffer == null || nfillw != rgbBuffer.length || ncolor != rgbBuffer[0]) 
            {
                bRefill = true;
            }//if
            
            //Rebuild the row buffer only when its width or color changed
            if (bRefill) 
            {
                rgbBuffer = new int[nfillw];
                for (int i = 0; i < nfillw; i++) 
                {
                    rgbBuffer[i] = ncolor; //Prime the buffer
                }//for
            }//if
            
            //A scan length of 0 repeats the same row on every line
            g.drawRGB(rgbBuffer, 0, 0, nfillx, nfilly, nfillw, nfillh, true);
        } 
        else 
        {
            // Without region, the same inset is filled with an opaque color instead.
            g.setColor(0xD4BB87);
            g.fillRect(nstepx + 7, nstepy + 4, nwidth - 14, nheight - 8);
        }//if

        //draw the four corners
        drawImageOrRegion(g, hshadow, nstepx, nstepy, 0);
        // The corners use transform 0 at top-left, 2 (horizontal mirror) at top-right, 1 (vertical
        // mirror) at bottom-left and 3 (half turn) at bottom-right.
        drawImageOrRegion(g, hshadow, nstepx + nwidth - ncornerw, nstepy, 2);
        drawImageOrRegion(g, hshadow, nstepx, nstepy + nheight - ncornerh, 1);
        drawImageOrRegion(g, hshadow, nstepx + nwidth - ncornerw, nstepy + nheight - ncornerh, 3);
        
    } //drawShadowedBox
    
    
    /**
     * One ARGB pixel per fill column, kept between calls to drawShadowedBox.
     */
    private static int[] rgbBuffer = null;
    
    /**
     * Flag 0 draws the whole image untransformed and leaves the clip at the image bounds. Any
     * other flag draws through drawRegion with that Sprite transform and resets the clip to the
     * full screen.
     */
    public static void drawImageOrRegion(Graphics g, Image hsource, int nstepx, int nstepy, int nflag)
    {
        if (nflag == 0) 
        {
            g.setClip(nstepx, nstepy, hsource.getWidth(), hsource.getHeight());
            g.drawImage(hsource, nstepx, nstepy, 20);
        } 
        else 
        {
            drawRegionRotated(g, hsource, 0, 0, hsource.getWidth(), hsource
                .getHeight(), nflag, nstepx, nstepy);
        }
    } //drawImageOrRegion


    //---------------------------------------------------------------------------
    //
    // Clip and draw a region of the image with the given transform.
    // ---------------------------------------------------------------------------
    public static void drawRegionRotated(Graphics g, Image source, int nstepx, int nstepy, int nwidth, int nheight,
        int nflag, int ndestx, int ndesty) 
    {
        // nflag is a Sprite transform constant from 0 to 7.
        if (nflag < 4) 
            g.setClip(ndestx, ndesty, nwidth, nheight);
        else
            //transforms 4 and up swap width and height
            g.setClip(ndestx, ndesty, nheight, nwidth);
        
            g.drawRegion(source, nstepx, nstepy, nwidth, nheight, nflag, ndestx, ndesty, 20);
            // Resets to the full 240x320 screen, so any clip the caller had set is lost.
            g.setClip(0, 0, 240, 320);
            
    } //drawRegionRotated
    
    
    //-----------------------------------------------------------------------------
    //
    // Draw a cell out of a tile picture.
    // ----------------------------------------------------------------------------
    public static void drawTileCell(Graphics g, Image himage, int index, int width, int height,
        int nflag, int noffsetx, int noffsety)
    {
        //Use width & height to align the map
        //to draw by aligned square/cell when a tile image is provided
        int ncol = himage.getWidth() / width;
        // Cells are numbered row by row. A 64-wide image with 16-wide cells has 4 columns, so
        // index 6 is column 2, row 1, with source (32, height). A cell wider than the image makes
        // ncol 0, and the division throws ArithmeticException.
        drawRegionRotated(g, himage, (index % ncol) * width, (index / ncol) * height, width, height,
            nflag, noffsetx, noffsety);

    } //drawTileCell


    //--------------------------------------------------------------------
    //
    //		Method that draw graphics with alignment according to "anchor"
    // -----------------------------------------------------------------
    public static void drawImageWithAnchor(Graphics g, Image hsource, int nstepx, int nstepy, int nflag)
    {
        // The untransformed path honours the shared anchor. The transformed path always draws
        // top-left.
        if (nflag == 0) 
        {
            g.setClip(nstepx, nstepy, hsource.getWidth(), hsource.getHeight());
            g.drawImage(hsource, nstepx, nstepy, anchor);
        } 
        else 
        {
            drawRegionRotated(g, hsource, 0, 0, hsource.getWidth(),
                hsource.getHeight(), nflag, nstepx, nstepy);
        }//if
         
        // Both paths end with the full-screen clip.
        g.setClip(0, 0, 240, 320);
    } //drawImageWithAnchor


    //-----------------------------------------------------------------
    //
    //		Method that get a random number within the given range
    // -----------------------------------------------------------------
    public static int randomRange(int nbegin, int nend) 
    {
        // An empty or reversed range returns -1. The end is exclusive, so randomRange(3, 7) adds a
        // remainder modulo 4 to 3.
        if (nend <= nbegin) return -1;
        
        return nbegin +  (Math.abs(random.nextInt()) % (nend - nbegin));
        
    } //randomRange


    //-----------------------------------------------------------------
    //
    //    Method that draw a wave image.
    // -----------------------------------------------------------------
    public static void drawWaveImage(Graphics g, Image himage, int ndegree, int nw, int ny){
        // Keeps ndegree below 30000. The phase is shifted in a long: the row term added to
        // ndegree can pass 32767 (a 200-row image adds up to 5000), and an int << 16 would wrap.
        ndegree = ndegree % 30000;

        int nheight = himage.getHeight();
        int nwidth = himage.getWidth();
        // The amplitude is one eighth of the height, for example 8 pixels for a 64-pixel image.
        int namplitude = nheight >> 3;
        
        //Save current printing state 
        int nclipx = g.getClipX();
        int nclipy = g.getClipY();
        int nclipw = g.getClipWidth();
        int ncliph = g.getClipHeight();
        
        // Each source row is drawn as a one-pixel strip. clipRect intersects with the caller's
        // clip, which is restored after every row. ndegree advances once per row, so neighbouring
        // rows are slightly out of phase.
        for (int i = 0; i < nheight; i++) 
        {
            ndegree += 1;

            //Compute the phase of the wave for this line
            int nphase = (int) (((long) (ndegree + (namplitude * (nheight - i)) / (i + 1))
                << 16)
                % 411768);

            //Compute the sine amplitude
            int nshift;
            // nphase lies in [0, 411768). 205884 is half that range and 102942 a quarter. The four
            // branches read the 64-entry quarter table forwards or backwards and negate it in the
            // second half. For example, nphase 51471 gives index 51471 * 128 / 205884 = 32, which
            // is 181.
            if (nphase >= 205884) 
            {
                nshift = nphase - 205884;
                if (nshift >= 102942) 
                    nshift = -sineTable[63 - ((nshift << 7) / 205884 - 64)];
                else
                    nshift = -sineTable[(nshift << 7) / 205884];
            }//if 
            else
            {
                if (nphase >= 102942)
                    nshift = sineTable[63 - ((nphase << 7) / 205884 - 64)];
                else
                    nshift = sineTable[(nphase << 7) / 205884];
            }//if
            
            //Calculate how many pixels to shift the line vertically
            nshift = ((i + 20) * (namplitude * nshift) / nheight << 7) >> 16;

            //Keep the shifted line inside the image
            if (i + nshift < 0) 
                nshift = -i;
            else 
            {
                if (i + nshift >= nheight)
                    nshift = nheight - i - 1;
            }//if
            
            //horizontally split the image & draw it by the clip lines
            g.clipRect(0, i + ny, nwidth, 1);

            // The strip at y = ny + i shows source row nheight - 1 - i - nshift, so the image is
            // drawn upside down. The clamp above keeps that row within 0..nheight - 1. For
            // example, i 0 with nshift 0 shows row nheight - 1.
            nshift = (ny - nheight) + 1 + (i << 1) + nshift;
            // Skips the draw once the image top would be below y = 320. Anchor 0 is treated as TOP
            // | LEFT.
            if (nshift <= 320)
                g.drawImage(himage, 0, nshift, 0);
            
            //Return back for next printing iteration
            g.setClip(nclipx, nclipy, nclipw, ncliph);
            
        }//for
        
    } //drawWaveImage


    //-----------------------------------------------------------------
    //
    //		Method that get a random integer,
    //		with bNonNegative the value is shifted right by one first,
    //      so a positive range never gives a negative result
    // -----------------------------------------------------------------
    public static int randomInt(int nrange, boolean bNonNegative) 
    {
        int nrandom;
        
        // nrange 0 returns 0 instead of throwing ArithmeticException. Shifting by 0 leaves the
        // value unchanged, so without bNonNegative the result can be negative.
        if (nrange != 0)
        {
            if (bNonNegative)
                nrandom = (random.nextInt() >>> 1) % nrange;
            else
                nrandom = (random.nextInt() >>> 0) % nrange;
        } //if
        else 
        {
            nrandom = 0;
        } //else
        
        return nrandom;
    } //randomInt

    
    //-----------------------------------------------------------------
    //
    //          Method to compute m to the power of n
    // -----------------------------------------------------------------
    public static int power(int m, int n)
    {
        // A negative n returns 0, and n = 0 returns 1 even when m is 0. Overflow wraps silently,
        // so power(2, 31) is Integer.MIN_VALUE.
        if (n < 0) return 0;
        
        int result = 1;
        for (int i = 0; i < n; i++)
        {
            result *= m;
        }
        
        return result;
    }//power
 
    
//-----------------------------------------------------------------
//
//		Method that splits a string by the given character
// -----------------------------------------------------------------
public static String[] split(String hstring, char key)
{
    int startIndex = 0;
    int carretIndex = 0;
    Vector vector = new Vector();
    
    //String to a vector
    while((carretIndex = hstring.indexOf(key, startIndex)) != -1)
    {
        // Every separator closes a field, so empty fields are kept. "a,,b" gives a, "", b, and
        // "a," gives a, "".
        vector.addElement(hstring.substring(startIndex, carretIndex));
        startIndex = carretIndex+1;
    }
    // The text after the last separator is always added. An empty string gives one empty element,
    // so the result is never empty.
    vector.addElement(hstring.substring(startIndex));
    
    //Vector to a string array
    String[] sresult = new String[vector.size()];
    vector.copyInto(sresult);
    
    return sresult;
} //split
    
  //-----------------------------------------------------------------
  //
  //          Method that parses a string split by key into shorts
  // -----------------------------------------------------------------
  public static short[] splitToShorts(String hstring, char key)  
  {
      short[] hkeys = null;
      
      int nlength = hstring.length();
      // An empty string returns null, not an empty array.
      if (nlength > 0)
      {
          String[] hsplit = split(hstring, key);
          hkeys = new short[hsplit.length];
          
          for (int i = 0; i < hkeys.length; i++)
          { 
              // Short.parseShort throws NumberFormatException on an empty field, on spaces, or on
              // values outside -32768..32767. So "1,,2" and "1, 2" both fail.
              hkeys[i] = Short.parseShort(hsplit[i]);
          }//for
      } //if
     
      return hkeys;
} //splitToShorts

     
//-------------------------------------------------------------------
//
//          Draw a string with a one pixel outline
// --------------------------------------------------------------------
  public static void drawOutlinedString(Graphics               g, 
                                        String                 stext, 
                                        int                    x, 
                                        int                    y, 
                                        final int              ncolor, 
                                        final int              noutlinecolor,
                                        byte                   aligntype)
 {

     // A negative outline color skips the outline. Otherwise the text is drawn offset one pixel
     // up, down, left and right, and then once in ncolor on top.
     if (noutlinecolor >= 0)
     {
         g.setColor(noutlinecolor);

         g.drawString(stext, x, y - 1, anchor);
         g.drawString(stext, x, y + 1, anchor);
         g.drawString(stext, x - 1, y, anchor);
         g.drawString(stext, x + 1, y, anchor);
         
     } //if
     
     g.setColor(ncolor);
     
     g.drawString(stext, x, y, anchor);

} //drawOutlinedString
    
  
//-------------------------------------------------------------------
//
//          Draw a colored string
// --------------------------------------------------------------------
  public static void drawColoredString(Graphics g, String stext, int x, int y, int ncolor)
{
    
   g.setColor(ncolor);
   // Anchor 0 is treated as TOP | LEFT.
   g.drawString(stext, x, y, 0);
  
} //drawColoredString


    //------------------------------------------------------------------
    //
    //		Method that draw a string
    //
    // -----------------------------------------------------------------
    public static void drawStringWithAnchor(
        Graphics uiGraphics, String szText, int nX, int nY, int nType, int nAnchor) 
    {
        uiGraphics.setColor(nType);
        uiGraphics.drawString(szText, nX, nY, nAnchor);
    } //drawStringWithAnchor

    
//-----------------------------------------------------------------------------
//
//          Method that draw digits from a strip image, left to right
// -----------------------------------------------------------------------------
public static void drawImageDigits(
    Graphics g, Image hdigitals, String scstring, int nx, int ny, int nDigitW, int delta) 
{
    //split the string into characters
    int      ndigit, ndigitx = 0, ndigity = 0;

    String   schar      = null;
    
    for (int i = 0; i < scstring.length(); i++) 
    {
        schar = scstring.substring(i, i + 1);
        // The hashCode of a one-character String equals that character's code. So '/' (47) maps to
        // cell 10, and '0' to '9' map to cells 0 to 9.
        switch (schar.hashCode()) 
        {
            //'/' is the cell after the ten digits
            case 47:
                ndigit = 10;
                break;

            default:
                ndigit = schar.hashCode() - 0x30;
                break;
        }//switch
        
        //draw each digital number
        ndigitx = nx + (i * nDigitW);
        ndigity = ny;
        
        g.setClip(ndigitx, ndigity, nDigitW, hdigitals.getHeight());
        // The strip is shifted left by ndigit cells under a clip one cell wide, so only that digit
        // shows. For example, digit 3 with 8-pixel cells draws the strip at ndigitx - 24.
        g.drawImage(hdigitals, (ndigitx - (ndigit * nDigitW)), ndigity, anchor);
        g.setClip(0, 0, 240, 320);
        
    }//for     

}//drawImageDigits

    
//-----------------------------------------------------------------
//
//                 Method that collects garbage
// -----------------------------------------------------------------
    public static void collectGarbage()
    {
        // Only a request; the VM may ignore it.
        System.gc();
    }//collectGarbage

    
//-----------------------------------------------------------------
//
//                  Method that check overlap
// -----------------------------------------------------------------
public static boolean rectsOverlap(int x1, 
                                   int y1, 
                                   int w1, 
                                   int h1, 
                                   int x2, 
                                   int y2, 
                                   int w2, 
                                   int h2)                            
{
     boolean result = false;
     
     // Edges count as inclusive, so rectangles that merely touch (x2 == x1 + w1) are reported as
     // overlapping.
     if (y2 + h2 >= y1 && (y2) <= y1 + h1) 
     {
        if (x2 + w2 >= x1 && x2 <= x1+ w1 ) result = true;
     }
     
     return result;
} //rectsOverlap

 
//-----------------------------------------------------------------
//
//                  Read a stream fully into a byte array
// -----------------------------------------------------------------
public static byte[] readAllBytes(InputStream inR) throws IOException
{
    ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
    
    int nread = 0;
    
    byte[] nbuffer = new byte[64];

    // Reads in 64-byte steps until end of stream. The input stream is closed before returning, so
    // callers must not reuse it.
    while((nread = inR.read(nbuffer)) != -1)
    {
        bos.write(nbuffer, 0, nread);
    }//while

    byte[] nresult = bos.toByteArray();
    
    bos.close();
    inR.close();
    
    return nresult;
    
} //readAllBytes

    
//--------------------------------------------------------------
//
//              Load obfuscated images
//      The file holds a 4 byte length and the PNG body without
//      its header and trailer, stored in 100 byte chunks in
//      reverse order.
// -------------------------------------------------------------
    public static Image loadObfuscatedImage(String szFilename)
{
    try
    {
    Image hImage = null;
    
    DataInputStream hInputStream = null;
    // Resolved through String's class, so a name without a leading '/' is looked up relative to
    // that class's package. A missing resource gives null and fails on the next read.
    hInputStream = new DataInputStream(("").getClass().getResourceAsStream(szFilename));
    byte nsize[] = new byte[4];
    hInputStream.readFully(nsize);
    // The first four bytes are the body length, big-endian. For example, 00 00 01 2C gives 300.
    int nbyte0 = ((nsize[0] & 0xff) << 24);     //Left most byte
    int nbyte1 = ((nsize[1] & 0xff) << 16);
    int nbyte2 = ((nsize[2] & 0xff) << 8);
    int nbyte3 = (nsize[3] & 0xff);             //Right most byte
    int ndataLength = 0;
    
    ndataLength = nbyte0 + nbyte1 + nbyte2 + nbyte3;
    // The buffer holds header + body + trailer. The fixed header and trailer go in first, and the
    // body fills the gap between them.
    byte[] npng = new byte[pngHeader.length + ndataLength + pngTrailer.length];
    System.arraycopy(pngHeader, 0, npng, 0, pngHeader.length);
    System.arraycopy(pngTrailer, 0, npng, npng.length - pngTrailer.length, pngTrailer.length);
    
    int nchunk = 100;
    int nchunks = ndataLength / nchunk;
    int nrest = ndataLength % nchunk;
    int noffset = pngHeader.length + ndataLength;
    int nreadLen = 0;

    // Chunks are stored last chunk first. The short remainder comes first in the file and goes to
    // the end of the gap, and each 100-byte chunk lands just before the previous one. For length
    // 250, file bytes 0-49 go to body 200-249, bytes 50-149 to 100-199, and bytes 150-249 to 0-99.
    if (nrest != 0) 
    {
        noffset -= nrest;
        nreadLen = nrest;
        hInputStream.readFully(npng, noffset, nreadLen);
    } //if
    
    for (int i = nchunks - 1; i >= 0; i--) 
    {
        noffset -= nchunk;
        nreadLen = nchunk;
        hInputStream.readFully(npng, noffset, nreadLen);
    } //for
    
    hInputStream.close();
    hImage = Image.createImage(npng, 0, npng.length);
    
    return hImage;
    }
    catch (Throwable ex)
    {
        // Any failure is rethrown unchanged, so checked exceptions reach callers even though there
        // is no throws clause.
        throw sneakyThrow(ex);
    }//try
    
} //loadObfuscatedImage

    
//-----------------------------------------------------------------
//
//                 Fill a rectangle clipped to its own area
// -----------------------------------------------------------------
public static void fillClippedRect(Graphics g, int ncolor, int nx, int ny, int nwidth, int nheight)
{
     // Clips to the rectangle itself, then resets to the full screen, dropping any clip the caller
     // had.
     g.setClip(nx, ny, nwidth, nheight);
     g.setColor(ncolor);
     g.fillRect(nx, ny, nwidth, nheight);
     g.setClip(0, 0, 240, 320);
    
} //fillClippedRect

    
//-----------------------------------------------------------------
//
//                 Draw Framed box
// -----------------------------------------------------------------
public static boolean drawFramedBox(Graphics g, Image hframe, Image htitle, int nx, int ny, int ncols, int nrows)
{
    // The frame image is a 3x3 grid of 16-pixel tiles: corners at (0,0), (32,0), (0,32) and
    // (32,32), edges at offset 16 and the middle at (16,16). The box is ncols x nrows cells, so
    // ncols 5 is 80 pixels wide. Values below 2 draw corners over each other.
    int ncell = 16;
    int nfirst = 0;
    int nlast = 32;
    int norigin = 0;

    g.setClip(nx, ny, ncols << 4, nrows << 4); //cellWidth = 16, cellHeight = 16
    
    g.drawRegion(hframe, nfirst, norigin, ncell, ncell, 0, nx, ny, 0);
    
    for (int i = 0; i < ncols - 2; ++i) 
    {
        g.drawRegion(hframe, ncell, nfirst, ncell, ncell, 0, nx + (i + 1) * ncell, ny, 0);
        g.drawRegion(hframe, ncell, nlast, ncell, ncell, 0, nx + (i + 1) * ncell, ny + (nrows - 1) * ncell,
           0);
    } //for
    
    g.drawRegion(hframe, nlast, nfirst, ncell, ncell, 0, nx + (ncols - 1) * ncell, ny, 0);
    
    for (int i = 0; i < nrows - 2; ++i) 
    {
        g.drawRegion(hframe, nfirst, ncell, ncell, ncell, 0, nx, ny + (i + 1) * ncell, 0);
        g.drawRegion(hframe, nlast, ncell, ncell, ncell, 0, nx + (ncols - 1) * ncell, ny + (i + 1) * ncell, 0);
    } //for
    
    g.drawRegion(hframe, nfirst, nlast, ncell, ncell, 0, nx, ny + (nrows - 1) * ncell, 0);
    g.drawRegion(hframe, nlast, nlast, ncell, ncell, 0, nx + (ncols - 1) * ncell, ny + (nrows - 1) * ncell, 0);

    for (int i = 1; i < ncols - 1; ++i) 
    {
        for (int j = 1; j < nrows - 1; ++j)
            g.drawRegion(hframe, ncell, ncell, ncell, ncell, 0, nx + (i << 4), ny + (j << 4), 0);
    } //for
    
    g.setClip(0, 0, 240, 320);

    // The title is drawn at both top corners, the right copy mirrored with transform 2. Boxes
    // wider than 13 cells repeat the title's last 16-pixel column between the two copies. With
    // ncols 15 and a 48-wide title, that gives 9 strips from nx + 48 up to nx + 192, where the
    // mirrored copy starts.
    if (htitle != null) 
    {
        // The title sits 6 pixels below the frame top.
        ny += 6;
        if (ncols > 13) 
        {
            for (int i = 0; i < ncols - (htitle.getWidth() << 1) / ncell; ++i)
                drawRegionRotated(g, htitle, htitle.getWidth() - ncell, 0, ncell, htitle.getHeight(),
                    0, nx + htitle.getWidth() + (i << 4), ny);
        } //if
        
        drawImageWithAnchor(g, htitle, nx, ny, 0);
        drawImageWithAnchor(g, htitle, nx + ncols * ncell - htitle.getWidth(),
            ny, 2);

    }//if

    // Always returns true.
    return true;
    
} //drawFramedBox


    //Rethrow a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as is. The
        // return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    } //sneakyThrow

}//GfxUtil
