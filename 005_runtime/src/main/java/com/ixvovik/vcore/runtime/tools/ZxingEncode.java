package com.ixvovik.vcore.runtime.tools;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class ZxingEncode {

	private static final int SIZE = 270;

	public BufferedImage encode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		return MatrixToImageWriter.toBufferedImage(
				new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints));
	}
}
