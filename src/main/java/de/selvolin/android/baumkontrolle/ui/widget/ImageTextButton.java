package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;

/**
 * Create a custom ImageTextButton to be used in a XML layout as custom tag
 * <de.selvolin.android.baumkontrolle.ui.widget.ImageTextButton
 *       style=...
 *       android:layout_width="120dp"
 *       android:layout_height="90dp"
 *       android:textSize="14sp"
 *       android:src="@drawable/selector_examine_icon_near"
 *       android:text="@string/project_apifragment_readytoexpect_near">
 *  </de.selvolin.android.baumkontrolle.ui.widget.ImageTextButton>
 */
public class ImageTextButton extends LinearLayout {
	
	/**
	 * Created from code there are no attributes, so the default text size of 21 is used and no
	 * icon or text resource is applied.
	 */
	public ImageTextButton(Context context) {
		super(context);
		init(null);
	}
	
	public ImageTextButton(Context context, AttributeSet attrs)	{
		super(context, attrs);
		init(attrs);
	}
	
	public ImageTextButton(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * Initialize the control
	 * 
	 * @param attrs Attributes
	 */
	private void init(AttributeSet attrs) {
		// Used as a value for TextView.setTextSize, which takes scaled pixels; 21 applies whenever
		// no attributes are given.
		float textSize = 21.f;
		int src_resource = -1;
		int text_resource = -1;
		
		// default to vertical
		setOrientation(LinearLayout.VERTICAL);
		
		// If the attributes argument is available take our values from there, 
		// either resources or our default value
		if(attrs != null)	{
			
			// For retrieving the textSize attribute we need a context with a theme 
			// reference to our attributes. To retrieve it we can use our view 
			// context, since the inflater passed the themed context when inflating 
			// this class.
			TypedValue typedValue = new TypedValue();
			
			// get app resources
			src_resource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
			// Only a resource reference is picked up here; a literal android:text string yields -1
			// and so sets no text.
			text_resource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
			
            // retrieve textSize
            int[] textSizeAttr = new int[] { android.R.attr.textSize };
            int indexOfAttrTextSize = 0;
            // typedValue.data is 0 here, so the textSize is looked up through the context theme
            // rather than a specific style.
            TypedArray thisViewContextAttrsArray = getContext().obtainStyledAttributes(
            		typedValue.data, textSizeAttr);
            textSize = thisViewContextAttrsArray.getDimensionPixelSize(indexOfAttrTextSize, -1);
            if(textSize != -1f) textSize = textSize / getResources().getDisplayMetrics().density;
            thisViewContextAttrsArray.recycle();
            
            // if the theme gave no textSize, fall back to the textSize attribute in the original attributes
            if(textSize == -1f) {
	            int textSize_resource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", -1);
	            if(textSize_resource != -1) {
	            	// Dividing pixels by density turns the dimension back into dp for setTextSize,
	            	// e.g. 28 px at density 2.0 gives 14.
	            	textSize = getResources().getDimensionPixelSize(textSize_resource) / getResources().getDisplayMetrics().density;
	            } else {
	            	TypedArray viewAttrsArray = getContext().obtainStyledAttributes(attrs, textSizeAttr);
	            	float textSizePx = viewAttrsArray.getDimensionPixelSize(indexOfAttrTextSize, -1);
	            	viewAttrsArray.recycle();
	            	if(textSizePx != -1f) textSize = textSizePx / getResources().getDisplayMetrics().density;
	            }
            }
		}
		
		// inflate and layout as child
		inflate(getContext(), R.layout.imagetextbutton, this);
		
        ImageView icon = (ImageView) findViewById(R.id.image_text_button_icon);
        if(icon != null) {
        	if(src_resource != -1) icon.setImageDrawable(ContextCompat.getDrawable(getContext(), src_resource));
        }
        
        TextView text = (TextView) findViewById(R.id.image_text_button_text);
        if(text != null)   {
        	if (text_resource != -1)
        	{
        		// Only reached when text_resource is set, so the else branch runs only when
        		// getResources() returns null.
        		if(text_resource != -1 && (getResources() != null)) text.setText(getResources().getString(text_resource));
        		else text.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        	}
        	
        	// Applied even when no text resource was given, so the size always takes effect.
        	text.setTextSize(textSize);
        }
	}
	
	/**
	 * Disable the button
	 */
	public void setDisabled() {
		// Icon and text must be found again here; both are assumed present, unlike init, which
		// checks for null.
		setEnabled(false);
		ImageView icon = (ImageView) findViewById(R.id.image_text_button_icon);
        // setImageAlpha takes 0 to 255, so 50 makes the icon roughly one fifth opaque.
        icon.setImageAlpha(50);
        TextView text = (TextView) findViewById(R.id.image_text_button_text);
        text.setAlpha(0.5f);
	}
}
