/*
 * Gives a TextView one of twelve Jubilat font files from the app assets, chosen by an integer
 * layout attribute that is read once in the constructor. Each case appends a suffix to
 * "fonts/jubilat/Jubil" and adds ".otf". Codes 0 to 5 use suffixes that begin with "at-", so value
 * 0 gives "fonts/jubilat/Jubilat-Regular.otf". Codes 6 to 11 put a short suffix straight after
 * "Jubil", so value 7 gives "fonts/jubilat/JubilBlaIta.otf". A missing attribute reads as 0, the
 * regular face. Nothing is loaded while the layout editor renders the view.
 */
package it.dortelor.ricettepercucinare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import zenrivan.ricetteitaliane.R;

public class JubilatTextview extends TextView {
    private static final String fontPath = "fonts/jubilat/";
    /**
     * Only a partial prefix. The rest of each file name, including "at-" where present, comes from
     * the suffix in each case.
     */
    private static final String fontName = "Jubil";
    private static final String fontExtension = ".otf";

    /**
     * Codes matched against the jubilatFont attribute value. A value outside 0 to 11 matches no
     * case and keeps the inherited typeface.
     */
    private static final int FONT_NORMAL = 0;
    private static final int FONT_BOLD = 1;
    private static final int FONT_BOLD_ITALIC = 2;
    private static final int FONT_LIGHT = 3;
    private static final int FONT_LIGHT_ITALIC = 4;
    private static final int FONT_ITALIC = 5;
    private static final int FONT_BLA = 6;
    private static final int FONT_BLA_ITA = 7;
    private static final int FONT_EXTRA_LIGHT = 8;
    private static final int FONT_EXTRA_LIGHT_ITALIC = 9;
    private static final int FONT_MED = 10;
    private static final int FONT_MED_ITALIC = 11;

    public JubilatTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Resolving through the theme lets the attribute come from a style as well as from the
        // layout tag.
        TypedArray typedArray= context.getTheme().obtainStyledAttributes(attrs,R.styleable.JubilatTextview,0,0);
        // The default 0 equals FONT_NORMAL, so a view without the attribute gets the regular face.
        int typeFont= typedArray.getInteger(R.styleable.JubilatTextview_jubilatFont,0);
        // typeFont already holds the value, so the array can be recycled before the switch.
        typedArray.recycle();

        // isInEditMode is true in the layout editor, where the switch is skipped and no asset is
        // opened.
        if(!isInEditMode()){
            switch (typeFont) {
                case FONT_NORMAL:
                    // Typeface.createFromAsset throws a RuntimeException if this exact file name
                    // is absent from assets. Each view builds its own Typeface, and none is
                    // cached.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-Regular" + fontExtension));
                    break;
                case FONT_BOLD:
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-Bold" + fontExtension));
                    break;

                case FONT_BOLD_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-BoldItalic" + fontExtension));

                    break;
                case FONT_LIGHT:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-Light" + fontExtension));

                    break;
                case FONT_LIGHT_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-LightItalic" + fontExtension));

                    break;
                case FONT_ITALIC:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "at-RegularItalic" + fontExtension));

                    break;
                case FONT_BLA:

                    // From this case on, the suffix goes directly after "Jubil" without "at-", so
                    // the file is "JubilBla.otf".
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "Bla" + fontExtension));

                    break;
                case FONT_BLA_ITA:

                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "BlaIta" + fontExtension));

                    break;
                case FONT_EXTRA_LIGHT:
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "ExtLig" + fontExtension));

                    break;
                case FONT_EXTRA_LIGHT_ITALIC:
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "ExtLigIta" + fontExtension));
                    break;
                case FONT_MED:
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "Med" + fontExtension));
                    break;
                case FONT_MED_ITALIC:
                    // Last code in the range. A new weight needs a constant, a case and a file
                    // under fonts/jubilat.
                    setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath + fontName + "MedIta" + fontExtension));
                    break;
            }
        }
    }
}
