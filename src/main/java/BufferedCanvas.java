/*
 * Game code draws into a fixed 176x204 off-screen image, and paint copies that image to the
 * full-screen display. Only the latest key press is kept, and consumeKeyCode returns it once; zero
 * means no press is pending.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------------------------------------------------------------
//Full-screen canvas that shows an off-screen 176x204 buffer
//------------------------------------------------------------------
class BufferedCanvas extends Canvas
{
	Image backBuffer;
	public Graphics bufferGraphics;
	int keyCode;
	
	public BufferedCanvas(){
		setFullScreenMode(true);
		backBuffer = Image.createImage(176, 204);
		bufferGraphics = backBuffer.getGraphics();
	}
	
	public Graphics getBufferGraphics(){
		return bufferGraphics;
	}
	
	public int consumeKeyCode(){
		int temp = keyCode;
		// Clearing here stops one press being read again on the next call.
		keyCode = 0;
		return temp;
	}
	
	public void paint(Graphics g){
		int cWidth = getWidth();
		int cHeight = getHeight();
		int x = 0;
		int y = 0;
		int anchor = Graphics.TOP | Graphics.LEFT;
		
		// center the buffer on larger screens
		if (cWidth > 176 || cHeight > 204){
			// On a 240x320 screen, x = 32 and y = 58.
			x = (cWidth - 176) / 2;
			y = (cHeight - 204) / 2;
		}
		g.drawImage(backBuffer, x, y, anchor);
	}
	
	protected void keyPressed(int key){
		keyCode = key;
	}
}
