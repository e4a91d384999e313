package miv.astudio.ui.surface;

import miv.astudio.core.scene.cfg.RectCfg;

/** Корекция координа (пиксельной сцены) */
public class CoordPxTools {
	
	/** Пересекаются ли прямоугольники */
	public static boolean checkCollisionLayers(RectCfg ownRectH, RectCfg enemyRectH) {
		// Strict comparisons mean rectangles that only share an edge do not collide. For example,
		// x=0, w=10 against x=10 gives false.
		return ownRectH.x < enemyRectH.x + enemyRectH.w && ownRectH.x + ownRectH.w > enemyRectH.x &&
	 	ownRectH.y < enemyRectH.y + enemyRectH.h && ownRectH.y + ownRectH.h > enemyRectH.y;
	}
	
	/** Содержит ли прямоугольник ownRectH целиком прямоугольник enemyRectH */
	public static boolean checkOverlapLayer(RectCfg ownRectH, RectCfg enemyRectH) {
		// Comparisons are non-strict, so a rectangle equal to ownRectH counts as contained.
		return ownRectH.x <= enemyRectH.x && ownRectH.x + ownRectH.w >= enemyRectH.x + enemyRectH.w &&
		 	ownRectH.y <= enemyRectH.y && ownRectH.y + ownRectH.h >= enemyRectH.y + enemyRectH.h;
	}
	
	/** Скорректировать относительно границ координату (пиксельную) по x */
	public static void correctCoordX(RectCfg rectH) {
		if (rectH.x < 0) rectH.x = 0;
		// The pixel scene spans 0..65536. With w=100 and x=65500, x becomes 65436. If w exceeds
		// 65536, x ends up negative.
		if (rectH.x + rectH.w > 65536) rectH.x = 65536 - rectH.w;
	}
	
	/** Скорректировать относительно границ координату (пиксельную) по y */
	public static void correctCoordY(RectCfg rectH) {
		if (rectH.y < 0) rectH.y = 0;
		if (rectH.y + rectH.h > 65536) rectH.y = 65536 - rectH.h;
	}

	/** Скорректировать относительно границ размер (пиксельного слоя) по w */
	public static void correctCoordW(RectCfg rectH) {
		if (rectH.x + rectH.w > 65536) rectH.w = 65536 - rectH.x;
		// The minimum size is applied after the edge limit. Near the edge it can therefore push
		// the right side past 65536.
		if (rectH.w < RectCfg.MIN_SIZE) rectH.w = RectCfg.MIN_SIZE;
	}

	/** Скорректировать относительно границ размер (пиксельного слоя) по h */
	public static void correctCoordH(RectCfg rectH) {
		if (rectH.y + rectH.h > 65536) rectH.h = 65536 - rectH.y;
		if (rectH.h < RectCfg.MIN_SIZE) rectH.h = RectCfg.MIN_SIZE;
	}
}
