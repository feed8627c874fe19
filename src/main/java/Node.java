/*
 * Plain rectangle record with an integer type tag and a Vector of child nodes that starts empty.
 */
import java.util.Vector;

public final class Node {
	public int type;
	public int x;
	public int y;
	public int width;
	public int height;
	public Vector children;
	
	public Node(int x, int y, int width, int height, int type) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.type = type;
		
		children = new Vector();
	}
}
