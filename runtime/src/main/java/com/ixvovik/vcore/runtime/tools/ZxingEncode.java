package com.ixvovik.vcore.runtime.tools;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class ZxingEncode {

	private static final int SIZE = 270;

	private static final int CODE_SIZE = 200;

	public BufferedImage encode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// The margin is 0 because the white border is drawn here: the 200-pixel code is centred at
		// offset 35 in the 270-pixel image.
		hints.put(EncodeHintType.MARGIN, 0);
		BufferedImage code = MatrixToImageWriter.toBufferedImage(
				new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE, hints));
		// RGB with a white border: the logout dialog scales the image (AWT's scale filter fails on zxing's
		// packed binary image) and shows only its middle 82%
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, SIZE, SIZE);
		g.drawImage(code, (SIZE - CODE_SIZE) / 2, (SIZE - CODE_SIZE) / 2, null);
		return image;
	}
}
