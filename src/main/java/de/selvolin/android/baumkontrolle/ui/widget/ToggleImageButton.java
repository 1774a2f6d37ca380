/*
 * Draws an icon and a label as a checkable toggle whose drawables show the checked state. A finger
 * release calls performClick, which flips mIsChecked through setChecked; unless the change is
 * immediate, a once-reversed animation runs, and its start and repeat callbacks move
 * mVisibleIsChecked first to the old and then to the new state, which onCreateDrawableState turns
 * into state_checked. The label colour follows mIsChecked, set at once or 100 ms after the change.
 */
package de.selvolin.android.baumkontrolle.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;

/**
 * a component that looks like a toggle button, is pressed or not - but is just a stupid image button again ;-)
 */
public class ToggleImageButton extends FrameLayout implements Checkable, Animation.AnimationListener
{
  private boolean          mIsChecked;

  /**
   * The state the drawables show; during an animation it lags mIsChecked until the animation
   * turns.
   */
  private boolean          mVisibleIsChecked;
  
  /**
   * Read from the android:clickable attribute; when false, touches get the default dispatch and
   * never toggle.
   */
  private boolean          mClickable = true;

  private Animation        mAnimation;

  private TextView         mText;

  private OnCheckedChangeListener mOnCheckedChangeListener;
  
  public ToggleImageButton( Context context )
  {
    super( context );
    init( null );
  }

  public ToggleImageButton( Context context, AttributeSet attrs )
  {
    super( context, attrs );
    init( attrs );
  }

  public ToggleImageButton( Context context, AttributeSet attrs, int defStyle )
  {
    super( context, attrs, defStyle );
    init( attrs );
  }

  private void init( AttributeSet attrs )
  {
    mIsChecked = false;
    mVisibleIsChecked = false;

    String namespace = "http://schemas.android.com/apk/res/android";

    int src_resource = 0;
    String text_resource = "";

    mAnimation = AnimationUtils.loadAnimation( getContext(), R.anim.to_middle );
    if ( mAnimation != null )
    {
      // One repeat in reverse mode plays the animation forward and then back, so onAnimationRepeat
      // fires once, at the turning point.
      mAnimation.setRepeatCount( 1 );
      mAnimation.setRepeatMode( Animation.REVERSE );
      mAnimation.setAnimationListener( this );
    }

    if ( attrs != null )
    {
      // Missing attributes leave the icon resource 0 and clickable true.
      src_resource = attrs.getAttributeResourceValue( namespace, "src", 0 );
      text_resource = attrs.getAttributeValue( namespace, "text" );
      mClickable = attrs.getAttributeBooleanValue( namespace, "clickable", true );
    }

    inflate( getContext(), R.layout.toggleimagebutton, this );
    ImageView icon = (ImageView)findViewById( R.id.toggle_image_button_icon );
    if ( icon != null )
    {
      icon.setImageResource( src_resource );
    }

    mText = (TextView)findViewById( R.id.toggle_image_button_text );
    setText( text_resource );

  }

  public void setText( String txt )
  {
    if ( mText != null )
    {
      mText.setText( txt );
      if ( mIsChecked )
      {
        mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Selected ) );
      }
      else
      {
        mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Unselected ) );
      }
    }
  }

  @Override
  public boolean dispatchTouchEvent( MotionEvent event )
  {
    if (!mClickable)
    {
      return super.dispatchTouchEvent( event );
    }
    
    switch ( event.getAction() )
    {
      case MotionEvent.ACTION_DOWN:
      {
        // Consuming the down event is what makes the following up event reach this view.
        return true;
      }
      case MotionEvent.ACTION_UP:
        // Up toggles through performClick; other actions, cancel included, use the default
        // dispatch.
        performClick();
        return true;
      default:
        return super.dispatchTouchEvent( event );
    }
  }

  @Override
  public boolean performClick()
  {
    // toggle with animation to give visual feedback
    toggle();

    // The base performClick plays the click sound when a click listener is set, so it is played
    // here only in the other case and never twice.
    if ( !hasOnClickListeners() )
    {
      playSoundEffect( SoundEffectConstants.CLICK );
    }

    return super.performClick();
  }

  @Override
  public void onAnimationStart( Animation animation )
  {
    // setChecked has already flipped mIsChecked before starting the animation, so the first half
    // shows the previous state: turning on keeps the unchecked drawables until the turn.
    mVisibleIsChecked = !isChecked();
    refreshDrawableState();
  }

  @Override
  public void onAnimationEnd( Animation animation )
  {
  }

  @Override
  public void onAnimationRepeat( Animation animation )
  {
    // At the turning point the drawables switch to the real new state.
    mVisibleIsChecked = isChecked();
    refreshDrawableState();
  }

  @Override
  public boolean isChecked()
  {
    return mIsChecked;
  }

  @Override
  public void setChecked( boolean checked )
  {
    setChecked( checked, false, true );
  }

  public void setChecked( boolean pmChecked, boolean immediately )
  {
    setChecked( pmChecked, immediately, true );
  }

  /**
   * @param processListener if true, the onCheckedChange listener will be triggered. Use this with caution ;)
   */
  public void setChecked(boolean checked, boolean immediately, boolean processListener)
  {
    // Setting the current state again returns here, with no listener call, animation or colour
    // change.
    if (mIsChecked == checked)
    {
      return;
    }
    
    mIsChecked = checked;
    
    // The listener hears of the change before any visual update, and only when processListener is
    // true.
    if (mOnCheckedChangeListener != null && processListener)
    {
      mOnCheckedChangeListener.onCheckedChanged( this, checked );
    }

    if ( immediately )
    {
      mVisibleIsChecked = isChecked();
      refreshDrawableState();
      if ( mText != null )
      {
        // The colour is touched only when the label has text.
        if (!TextUtils.isEmpty( mText.getText() ) )
        {
          if (mIsChecked)
          {
            mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Selected ) );
          }
          else
          {
            mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Unselected ) );
          }
        }
      }
    }
    else
    {
      setAnimation( mAnimation );
      startAnimation( mAnimation );
      
      // setting text color very short AFTER click
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
      {
        @Override
        public void run() 
        {
          if (mIsChecked)
          {
            mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Selected ) );
          }
          else
          {
            mText.setTextColor( ContextCompat.getColor( getContext(), R.color.toggleImageButtonText_Unselected ) );
          }
        }
      }, 100);
    }
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) 
  {
    if (mVisibleIsChecked)
    {
      // One extra slot is requested so mergeDrawableStates has room for state_checked.
      final int [] drawableState =super.onCreateDrawableState(extraSpace + 1);
      final int [] CHECKED_STATE_SET = { android.R.attr.state_checked
                                  };
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
      return drawableState;
    }
    else
    {
      return super.onCreateDrawableState(extraSpace);
    }
  }
  
  @Override
  public void toggle()
  {
    // Always takes the animated path with the listener notified.
    setChecked( !isChecked() );
  }

  public interface OnCheckedChangeListener
  {
   void onCheckedChanged( ToggleImageButton button, boolean newState);
  }  

  /**
   * Get the current {@link OnCheckedChangeListener} or null, if none was assigned.
   * 
   * @return The current {@link OnCheckedChangeListener}.
   */
  public OnCheckedChangeListener getOnCheckedChangeListener() 
  {
    return mOnCheckedChangeListener;
  }
  
  /**
   * Set a {@link OnCheckedChangeListener} to listen for changes.
   * 
   * @param onCheckedChangeListener The {@link OnCheckedChangeListener} to receive updates.
   */
  public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener)
  {
    mOnCheckedChangeListener = onCheckedChangeListener;
  }
}
