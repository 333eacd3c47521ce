/*
 * Swing panel that paints its image stretched to the panel's current size over the normal
 * background, so the image follows each resize.
 */
package com.ixvovik.vcore.runtime.login;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * 以图片为背景的面板
 */
public class BackgroundPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Image image;

	public BackgroundPanel(Image image) {
		this.image = image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
