/*
 * TextView whose only constructor, the one taking layout attributes, loads the fonts/timebomb.ttf
 * asset into a new Typeface for each instance and applies it.
 */
package galrotro.bt.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class digitalTextView extends TextView
{
	public digitalTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/timebomb.ttf");
		this.setTypeface(font);
	}
}
