/*
 * Represents one symbol in a falling column: its vertical position, its opacity and the character
 * it shows. The constructor picks a random character and a per-symbol hold period. getSign counts
 * that period down on each call and, when the dynamic-changing preference is on, swaps in a new
 * random character. getRandomSymbol turns a random index into one of 62 single-character strings,
 * and the symbol-type preference sets the range of that index.
 */
package lorlezo.matrix.wallpaper.live;

public class MatrixSign	{
	float Y;
	float OffsetY;
	int Alpha = 255;

	/**
	 * These constants are indexed by getRandomSymbol: 0-9 are the digits, 10-35 the lowercase
	 * letters and 36-61 the punctuation marks.
	 */
	private static final String sZERO = "0";
	private static final String sONE = "1";
	private static final String sTWO = "2";
	private static final String sTHREE = "3";
	private static final String sFOUR = "4";
	private static final String sFIVE = "5";
	private static final String sSIX = "6";
	private static final String sSEVEN = "7";
	private static final String sEIHGT = "8";
	private static final String sNINE = "9";

	private static final String sa = "a";
	private static final String sb = "b";
	private static final String sc = "c";
	private static final String sd = "d";
	private static final String se = "e";
	private static final String sf = "f";
	private static final String sg = "g";
	private static final String sh = "h";
	private static final String si = "i";
	private static final String sj = "j";
	private static final String sk = "k";
	private static final String sl = "l";
	private static final String sm = "m";
	private static final String sn = "n";
	private static final String so = "o";
	private static final String sp = "p";
	private static final String sq = "q";
	private static final String sr = "r";
	private static final String ss = "s";
	private static final String st = "t";
	private static final String su = "u";
	private static final String sv = "v";
	private static final String sw = "w";
	private static final String sx = "x";
	private static final String sy = "y";
	private static final String sz = "z";

	private static final String sEXCLAM = "!";
	private static final String sNUMBERSIGN = "#";
	private static final String sDOLLAR = "$";
	private static final String sPERCENT = "%";
	private static final String sAMPERSAND = "&";
	private static final String sASTERISK = "*";
	private static final String sPARENLEFT = "(";
	private static final String sPARENRIGHT = ")";
	private static final String sPLUS = "+";
	private static final String sCOMMA = ",";
	private static final String sEQUAL = "=";
	private static final String sAPOSTROPHE = "'";
	private static final String sSLASH = "/";
	private static final String sGREATER = ">";
	private static final String sLESS = "<";
	private static final String sBRACELEFT = "{";
	private static final String sBRACERIGHT = "}";
	private static final String sBRACKETLEFT = "[";
	private static final String sBRACKETRIGHT = "]";
	private static final String sHYPHEN = "-";
	private static final String sPERIOD = ".";
	private static final String sCOLON = ":";
	private static final String sSEMICOLON = ";";
	private static final String sQUESTION = "?";
	private static final String sBAR = "|";
	private static final String sTILDE = "~";


	private String _sign;
	private int _changeSignCounter;
	/**
	 * Fixed for each instance; _changeSignCounter is reset to this value every time the symbol is
	 * replaced.
	 */
	private final int ChangeSignCounter; // set counter which changes sign
	
	public MatrixSign(float y)
	{
		_sign = MatrixSign.getRandomSymbol();
		Y = y;
		
		// set ChangeSignCounter range in 5-24
		ChangeSignCounter = 5+MyWallpaperService.RANDOM.nextInt(20);
		_changeSignCounter = ChangeSignCounter;
	}
	
	public String getSign()
	{
		// The preference is read on every call, so turning it off freezes the countdown and the
		// current symbol stays as it is.
		if(MyPreferencesActivity.PREFS_DYNAMICALLY_SYMBOLS_CHANGING)
		{
			--_changeSignCounter;
			// The swap happens only after the counter drops below zero, so with a period of 5 the
			// symbol changes on the sixth call and then every six calls after that.
			if(_changeSignCounter < 0)
			{
				_changeSignCounter = ChangeSignCounter;
				_sign = MatrixSign.getRandomSymbol();
			}
		}
		
		return _sign;
	}
	
	private static String getRandomSymbol()
	{
		// Every branch below yields an index in 0-61 and each such index has a case, so this
		// initial value is always overwritten.
		String res = "";
		int value = 0;
		
		switch(MyPreferencesActivity.PREFS_SYMBOLS_TYPE)
		{
			case 0: // digits and letters
				value = MyWallpaperService.RANDOM.nextInt(62);
				break;
			
			// Indices 10-61 cover the lowercase letters and also every punctuation symbol.
			case 1: // letters
				value = 10 + MyWallpaperService.RANDOM.nextInt(52);
				break;
				
			case 2: // digits
				value = MyWallpaperService.RANDOM.nextInt(10);
				break;
			
			// Binary mode uses only indices 0 and 1, which map to the strings "0" and "1".
			case 3: // binary
				value = MyWallpaperService.RANDOM.nextInt(2);
				break;
				
			// Any unrecognised preference value falls back to the full 0-61 range, the same as
			// case 0.
			default:
				value = MyWallpaperService.RANDOM.nextInt(62);
				break;
		}
		
		// The index maps directly to a constant; for example, 10 gives "a", 35 gives "z" and 61
		// gives "~".
		switch(value)
		{
		case 0: res = sZERO;break;
		case 1: res = sONE;break;
		case 2: res = sTWO;break;
		case 3: res = sTHREE;break;
		case 4: res = sFOUR;break;
		case 5: res = sFIVE;break;
		case 6: res = sSIX;break;
		case 7: res = sSEVEN;break;
		case 8: res = sEIHGT;break;
		case 9: res = sNINE;break;
		case 10: res = sa;break;
		case 11: res = sb;break;
		case 12: res = sc;break;
		case 13: res = sd;break;
		case 14: res = se;break;
		case 15: res = sf;break;
		case 16: res = sg;break;
		case 17: res = sh;break;
		case 18: res = si;break;
		case 19: res = sj;break;
		case 20: res = sk;break;
		case 21: res = sl;break;
		case 22: res = sm;break;
		case 23: res = sn;break;
		case 24: res = so;break;
		case 25: res = sp;break;
		case 26: res = sq;break;
		case 27: res = sr;break;
		case 28: res = ss;break;
		case 29: res = st;break;
		case 30: res = su;break;
		case 31: res = sv;break;
		case 32: res = sw;break;
		case 33: res = sx;break;
		case 34: res = sy;break;
		case 35: res = sz;break;
		
		case 36: res = sEXCLAM;break;
		case 37: res = sNUMBERSIGN;break;
		case 38: res = sDOLLAR;break;
		case 39: res = sPERCENT;break;
		case 40: res = sAMPERSAND;break;
		case 41: res = sASTERISK;break;
		case 42: res = sPARENLEFT;break;
		case 43: res = sPARENRIGHT;break;
		case 44: res = sPLUS;break;
		case 45: res = sCOMMA;break;
		case 46: res = sEQUAL;break;
		case 47: res = sAPOSTROPHE;break;
		case 48: res = sSLASH;break;
		case 49: res = sGREATER;break;
		case 50: res = sLESS;break;
		
		case 51: res = sBRACELEFT;break;
		case 52: res = sBRACERIGHT;break;
		case 53: res = sBRACKETLEFT;break;
		case 54: res = sBRACKETRIGHT;break;
		
		case 55: res = sHYPHEN;break;
		case 56: res = sPERIOD;break;
		case 57: res = sCOLON;break;
		case 58: res = sSEMICOLON;break;
		case 59: res = sQUESTION;break;
		case 60: res = sBAR;break;
		case 61: res = sTILDE;break;
		}
		
		return res;
	}
}
