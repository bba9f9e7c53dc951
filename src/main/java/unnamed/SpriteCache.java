/*
 * Holds loaded images keyed by sprite id string, plus each id's frame count and size, and draws
 * one frame of a horizontal strip by clipping to it. loadImage must put an id in imageCache before
 * drawSprite or extractFrame can use it, and framed drawing also needs initSpriteInfo to have run;
 * frame numbers are 1-based and -1 means the whole image. switchScreen changes the shown canvas,
 * toggling full-screen mode when moving between the two full-screen canvases and the three
 * windowed ones.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public class SpriteCache extends Hashtable{
	public static final Hashtable imageCache = new Hashtable();
	public static final Hashtable spriteInfo = new Hashtable();
	public static byte screenState = 0;
	public static final Object lock = new Object();

	// Each entry: frame count, frame width, frame height.
	public static void initSpriteInfo()
	{
		spriteInfo.put("1",new int[]{11,16,25});
		spriteInfo.put("10",new int[]{5,35,35});
		spriteInfo.put("11",new int[]{5,25,25});
		spriteInfo.put("229",new int[]{33,15,15});
		spriteInfo.put("192",new int[]{2,11,12});
		spriteInfo.put("819",new int[]{10,7,12});
		spriteInfo.put("909",new int[]{8,15,15});
		spriteInfo.put("929",new int[]{6,22,22});
	}

	public static final void evict(String id)
	{
		imageCache.remove(id);
		System.gc();
	}

	/**
	 * Tries the cache, then the "/id.png" resource, then bytes from RecordStoreUtil; a resource
	 * failure falls through to the store, and false means neither gave an image.
	 */
	public static final boolean loadImage(String id)
	{
		if (imageCache.get(id) != null)
		{
			return true;
		}
		try
		{
			Image image = Image.createImage("/" + id + ".png");
			if (image != null)
			{
				imageCache.put(id, image);
				return true;
			}
		}
		catch (Exception e)
		{
		}
		byte[] storedImageData = RecordStoreUtil.loadItem(id);
		if (storedImageData != null)
		{
			try
			{
				Image image = Image.createImage(storedImageData, 0, storedImageData.length);
				if (image != null)
				{
					imageCache.put(id, image);
					return true;
				}
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		return false;
	}

	public static final void drawSprite(Graphics graphics, int spriteId, int frame, int x, int y, int anchor)
	{
		Image image = (Image)imageCache.get("" + spriteId);
		if (image != null)
		{
			if (frame == -1)
			{
				graphics.drawImage(image, x, y, anchor);
			}
			else
			{
				int[] sizeArray = (int[])spriteInfo.get("" + spriteId);
				// For sprite 229 frame 3 at x 4, the 15-pixel clip covers 4..19 and the image is
				// drawn at -26, so its third cell shows.
				if (sizeArray != null && sizeArray[0] != -1)
				{
					if ((anchor & Graphics.BOTTOM) != 0 && (anchor & Graphics.LEFT) != 0)
					{
						graphics.setClip(x, y - sizeArray[2], sizeArray[1], sizeArray[2]);
					}
					else
					{
						graphics.setClip(x, y, sizeArray[1], sizeArray[2]);
					}
					// A frame beyond the count draws nothing, but the clip is still reset.
					if (sizeArray[0] >= frame)
					{
						graphics.drawImage(image, x - (frame - 1) * sizeArray[1], y, anchor);
					}
					graphics.setClip(0, 0, 300, 300);
				}
			}
		}
	}

	public static final Image extractFrame(String id, int frame)
	{
		if (frame == -1)
		{
			Image image = (Image)imageCache.get(id);
			if (image != null)
			{
				return image;
			}
		}
		else
		{
			// Draws the strip shifted by -(frame-1) widths into a frame-sized image and returns an
			// immutable copy; null if the id has no size entry or image.
			int[] sizeArray = (int[])spriteInfo.get(id);
			if (sizeArray != null)
			{
				Image image = Image.createImage(sizeArray[1], sizeArray[2]);
				Graphics g = image.getGraphics();
				Image image2 = (Image)imageCache.get(id);
				if (image2 != null)
				{
					g.drawImage(image2, sizeArray[1] * (1 - frame), 0, Graphics.LEFT | Graphics.TOP);
					return Image.createImage(image);
				}
			}
		}
		return null;
	}


	public static final void switchScreen(Main main, Canvas target)
	{
	    Displayable current = Main.display.getCurrent();

	    // Nothing happens if the target is already shown.
	    if (target == current)
		{
	        return;
	    }

	    if (current != null && (current == Main.fullScreenA
			|| current == Main.fullScreenB
			|| current == Main.windowedScreenA
			|| current == Main.windowedScreenB
			|| current == Main.windowedScreenC))
		{
	        boolean prevFullScreen = false;
	        boolean targetFullScreen = false;

	        if (current == Main.fullScreenA
				|| current == Main.fullScreenB)
			{
	            prevFullScreen = true;
	        } 

	        if (target == Main.fullScreenA
				|| target == Main.fullScreenB)
			{
	            targetFullScreen = true;
	        }

	        // Full-screen mode changes only between the two groups, and is applied to both the
	        // outgoing and incoming canvas.
	        if(prevFullScreen!= targetFullScreen){
	        	((Canvas)current).setFullScreenMode(targetFullScreen);
	        	target.setFullScreenMode(targetFullScreen);
	         }
	        
	        Main.display.setCurrent(target);
	    } 
		else 
		{
	        Main.display.setCurrent(target);
	    }

	}

	public static final void paintEmpty(Graphics graphics)
	{
	}
}
