/*
 * Makes a dialog without a title bar draggable: the press point inside the dialog is kept, and
 * each drag moves the dialog by the mouse's offset from it.
 */
package com.ixvovik.vcore.runtime.login;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

/**
 * 无标题栏对话框：按住窗体拖动
 */
public class NoTileDrag {

	public static void setCanDraged(final JDialog dialog) {
		MouseAdapter adapter = new MouseAdapter() {
			private Point origin;

			public void mousePressed(MouseEvent e) {
				origin = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				if (origin != null) {
					Point location = dialog.getLocation();
					// Press at (10,10), drag at (15,12): the dialog moves by (5,2), after which
					// the mouse is again at (10,10) relative to it.
					dialog.setLocation(location.x + e.getX() - origin.x, location.y + e.getY() - origin.y);
				}
			}
		};
		dialog.addMouseListener(adapter);
		dialog.addMouseMotionListener(adapter);
	}
}
