/*
 * Holds one falling column: its x position, column index, fade step and fall rate, plus the
 * MatrixSign symbols drawn in it.
 */
package lorlezo.matrix.wallpaper.live;

import java.util.ArrayList;
import java.util.List;

public class FallingString 
{
	float X;
	float OffsetX;
	int Column;
	int AlphaStep;
	int FallingRate;
	int CurentRate;
	List<MatrixSign> Signs = new ArrayList<MatrixSign>();

    public FallingString(float x, int alphaStep, int column, int fallingRate)
	{
		X = x;
		AlphaStep = alphaStep;
		Column = column;
		FallingRate = fallingRate;
	}
}
