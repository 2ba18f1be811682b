/*
 * Shows a dialog with a preview strip and three sliders, for red, green and blue, each running 0
 * to 255. The sliders are seeded from the initial colour. Any slider move repaints the preview
 * from the current slider positions. OK sends the composed colour to the listener and closes the
 * dialog. Cancelling the dialog never reaches the listener.
 */
package welretro.TranslucentClock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class RGBColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	public interface OnColorChangedListener {
		void colorChanged(int colour);
	}

	private OnColorChangedListener m_cListener;
	/**
	 * Read only when the sliders are built. Its alpha is ignored because only the three channel
	 * values seed the sliders.
	 */
	private int m_nInitialColor;
	private SeekBar[] m_cArSeekRGB = new SeekBar[3];
	/**
	 * Created in onCreate, so slider callbacks can only reach it after the layout exists.
	 */
	private View m_cPreview;

	public RGBColorPickerDialog(Context cContext, OnColorChangedListener cListener, int nInitialColor)
	{
		super(cContext);
		m_cListener = cListener;
		m_nInitialColor = nInitialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout cLayout = new LinearLayout(getContext());
		cLayout.setOrientation(LinearLayout.VERTICAL);
		m_cPreview = new View(getContext());
		// Full width and a fixed 100 pixels tall, above the sliders.
		cLayout.addView(m_cPreview, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		// One slider each for red, green and blue, on a faint background of its own colour.
		int[] nArChannel = { Color.red(m_nInitialColor), Color.green(m_nInitialColor), Color.blue(m_nInitialColor) };
		int[] nArTint = { Color.argb(64, 255, 0, 0), Color.argb(64, 0, 255, 0), Color.argb(64, 0, 0, 255) };
		for (int n = 0; n < 3; n++)
		{
			m_cArSeekRGB[n] = new SeekBar(getContext());
			m_cArSeekRGB[n].setMax(255);
			// The progress is set before the listener is attached, so seeding fires no callback
			// and the preview is painted once at the end instead.
			m_cArSeekRGB[n].setProgress(nArChannel[n]);
			m_cArSeekRGB[n].setBackgroundColor(nArTint[n]);
			m_cArSeekRGB[n].setOnSeekBarChangeListener(this);
			cLayout.addView(m_cArSeekRGB[n]);
		}
		Button cOK = new Button(getContext());
		cOK.setText(android.R.string.ok);
		cOK.setOnClickListener(this);
		cLayout.addView(cOK);
		setContentView(cLayout);
		// This paints the preview with the seeded colour, because setProgress ran before any
		// listener was attached.
		m_cPreview.setBackgroundColor(getColor());
	}

	private int getColor()
	{
		// Color.rgb always gives alpha 255. For example, sliders at 10, 20 and 200 give an opaque
		// Color.rgb(10, 20, 200).
		return Color.rgb(m_cArSeekRGB[0].getProgress(), m_cArSeekRGB[1].getProgress(), m_cArSeekRGB[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		m_cPreview.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	/**
	 * Only the OK button has this listener. The listener passed to the constructor is dereferenced
	 * here, so it must not be null.
	 */
	@Override
	public void onClick(View cView)
	{
		m_cListener.colorChanged(getColor());
		dismiss();
	}
}
