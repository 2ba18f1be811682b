/*
 * Settings screen for a floating clock run by TranslucentClockService. It loads every option from
 * the shared "Common" preferences into widgets and writes the whole set back whenever any widget
 * changes. Each change handler keeps the same order: SavePrefs commits all values, then StartClock
 * sends the service a start request, so the request always follows the committed values.
 * m_bShowClock records whether the user last started or stopped the clock, and onDestroy uses it
 * to restart the clock when the screen finishes. Menus send export and import broadcasts to
 * TaskerReceiver and open outside pages; packages whose name lacks "Pro" also get an ad banner.
 */
package welretro.TranslucentClock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Vector;

import welretro.Common.TaskerReceiver;
import welretro.Common.TranslucentClockService;

/**
 * The activity is its own listener for spinners, buttons, edit boxes, seek bars and check boxes,
 * so every widget event lands in one of the handlers below and ends in SavePrefs plus StartClock.
 */
public class MainWindow extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, TextView.OnEditorActionListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener  {

	private Spinner  m_cGravity;
	private Spinner  m_cFontName;
	private ImageView m_cFontColor;
	private ImageView m_cFontColorLow;
	private ImageView m_cBackGroundColor;
	private CheckBox m_cRunAfterReboot;
	private CheckBox m_cCheckBoxShowDate;
	private CheckBox m_cCheckBoxShowBattery;
	private CheckBox m_cCheckBox12HourTimeFormat;
	private CheckBox m_cCheckBoxShowSettings;
	private CheckBox m_cCheckBoxShowTemp;
	private CheckBox m_cCheckBoxUseFarenheit;
	private CheckBox m_cCheckBoxCurrent;
	private CheckBox m_cCheckBoxShowOnLock;
	private CheckBox m_cCheckBoxSeconds;
	private EditText m_cXPos;
	private EditText m_cYPos;
	private EditText m_cEditFlashInterval;
	private EditText m_cEditFlashTime;
	private SeekBar  m_cTransparent;
	private SeekBar  m_cSeekFontSize;
	private SeekBar  m_cTransparentBackGround;
	private Spinner  m_cComboDateFormat;
	private EditText m_cEditBatTempWarn;
	private Button   m_btnDonation;
	
	/**
	 * Font names in spinner order: four built-in family names first, then the files under the
	 * "fonts" asset folder. SavePrefs reads it by the spinner's selected position, so it must stay
	 * parallel to the spinner adapter.
	 */
	private Vector<String> m_strArFonts;
	/**
	 * The three colors are kept here as ints because the swatch ImageViews only display them;
	 * SavePrefs reads these fields, not the views.
	 */
	private int			   m_nColorFont;
	private int			   m_nColorFontLow;
	private int            m_nColorBackGround;
	/**
	 * True after a start request and false after a stop. onDestroy restarts the clock on finish
	 * only while this is true.
	 */
	private boolean        m_bShowClock;
	/**
	 * Stays null in "Pro" packages, where no banner is created; onDestroy checks for that.
	 */
	private AdView adView;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	// The color fields and the flag get placeholder values here; the preference reads below
    	// replace the colors.
    	m_strArFonts       	    = new Vector<String>();
    	m_nColorFont       	    = 0; 
    	m_nColorFontLow 		= 0;
    	m_nColorBackGround 	    = 0;
    	m_bShowClock            = true;
    	
        m_cGravity  	      	= (Spinner)findViewById(R.id.SpinnerGravity);
        m_cFontName  	      	= (Spinner)findViewById(R.id.SpinnerFontName);
        m_cFontColor   	      	= (ImageView)findViewById(R.id.ImageViewFontColor);
        m_cFontColorLow  		= (ImageView)findViewById(R.id.ImageViewFontColorLow);
        m_cBackGroundColor    	= (ImageView)findViewById(R.id.ImageViewBackGroundColor);
        m_cRunAfterReboot     	= (CheckBox)findViewById(R.id.CheckBoxRunAfterReboot);
        m_cCheckBoxShowDate   	= (CheckBox)findViewById(R.id.CheckBoxShowDate);
        m_cCheckBoxShowBattery	= (CheckBox)findViewById(R.id.CheckBoxShowBattery);
        m_cCheckBox12HourTimeFormat = (CheckBox)findViewById(R.id.CheckBox12HourTimeFormat);
        m_cCheckBoxShowSettings = (CheckBox)findViewById(R.id.CheckBoxShowSetting);
        m_cCheckBoxShowTemp     = (CheckBox)findViewById(R.id.CheckBoxShowTemp);
        m_cCheckBoxUseFarenheit = (CheckBox)findViewById(R.id.CheckBoxUseFarenheit);
        m_cCheckBoxCurrent		= (CheckBox)findViewById(R.id.CheckBoxCurrent);
        m_cXPos					= (EditText)findViewById(R.id.EditTextXPos);
        m_cYPos					= (EditText)findViewById(R.id.EditTextYPos);
        m_cTransparent			= (SeekBar)findViewById(R.id.SeekBarFontTransparent);
        m_cComboDateFormat		= (Spinner)findViewById(R.id.SpinnerDateFormat);
        m_cTransparentBackGround= (SeekBar)findViewById(R.id.SeekBarBackGroundTransparent);
        m_cEditFlashInterval	= (EditText)findViewById(R.id.EditTextFlashInterval);
        m_cEditFlashTime		= (EditText)findViewById(R.id.EditTextFlashTime);
        m_cSeekFontSize			= (SeekBar)findViewById(R.id.SeekBarFontSize);
        m_cEditBatTempWarn		= (EditText)findViewById(R.id.EditTextBatTempWarning);
        m_cCheckBoxShowOnLock	= (CheckBox)findViewById(R.id.CheckBoxShowOnLock);
        m_cCheckBoxSeconds  	= (CheckBox)findViewById(R.id.CheckBoxShowSeconds);
        
        // MODE_MULTI_PROCESS makes the framework reload this file when it has been changed by
        // another process. That matters because the service reads the same "Common" file that this
        // screen writes.
        SharedPreferences cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        int nGravity = cPrefs.getInt("Gravity", 2);
        // The seek bar holds the font size minus one, so a stored size of 10 gives progress 9.
        // SavePrefs adds the one back, and progress 0 maps to size 1.
        m_cSeekFontSize.setProgress(cPrefs.getInt("Font size", 10) - 1);
        String strCurFont = cPrefs.getString("Font name", "lcd-u");
        int nDateFormat = cPrefs.getInt("Date format", 0);
        // Offsets are shown as decimal text. SavePrefs parses them back and drops any value that
        // isn't a whole number.
        m_cXPos.setText(String.format("%d", cPrefs.getInt("Horizontal offset", 0)));
        m_cYPos.setText(String.format("%d", cPrefs.getInt("Vertical offset", 0)));
        m_cEditFlashInterval.setText(String.valueOf(cPrefs.getInt("Flash interval", 0)));
        m_cEditFlashTime.setText(String.valueOf(cPrefs.getInt("Flash time", 0)));
        m_cRunAfterReboot.setChecked(cPrefs.getBoolean("Start after reboot", false));
        m_cTransparent.setProgress(cPrefs.getInt("Transparency", 200));
        m_cTransparentBackGround.setProgress(cPrefs.getInt("Transparency background", 0));
        m_nColorFont	       = cPrefs.getInt("Color", Color.rgb(0, 255, 0));
        m_nColorFontLow        = cPrefs.getInt("Color low", Color.rgb(255, 0, 0));
        m_nColorBackGround     = cPrefs.getInt("Color background", Color.rgb(0, 0, 0));
        m_cBackGroundColor.setBackgroundColor(m_nColorBackGround);
        m_cFontColor.setBackgroundColor(m_nColorFont);
        m_cFontColorLow.setBackgroundColor(m_nColorFontLow);
        m_cCheckBoxShowDate.setChecked(cPrefs.getBoolean("Show date", true));
        m_cCheckBoxShowBattery.setChecked(cPrefs.getBoolean("Show baterry", true));
        m_cCheckBox12HourTimeFormat.setChecked(cPrefs.getBoolean("Time format 12-hour", false));
        m_cCheckBoxShowSettings.setChecked(cPrefs.getBoolean("Show settings on clock click", false));
        m_cCheckBoxShowTemp.setChecked(cPrefs.getBoolean("Show temperature", true));
        m_cCheckBoxUseFarenheit.setChecked(cPrefs.getBoolean("Use Farenheit", false));
        m_cCheckBoxCurrent.setChecked(cPrefs.getBoolean("Show current", true));
        m_cEditBatTempWarn.setText(String.valueOf(cPrefs.getInt("Battery temperature warning", 50)));
        m_cCheckBoxShowOnLock.setChecked(cPrefs.getBoolean("Show on lockscreen", true));
        m_cCheckBoxSeconds.setChecked(cPrefs.getBoolean("Show seconds", true));
        
        try
        {
        	// cAssets.list can throw IOException. The catch below then leaves the font spinner
        	// with no adapter.
        	AssetManager cAssets = getAssets();
        	String strArFonts[] = cAssets.list("fonts");
        	ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        	cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	int nItemSel = -1;
        	int nIndex = 0;
        	m_strArFonts.add("normal");
        	m_strArFonts.add("sans");
        	m_strArFonts.add("serif");
        	m_strArFonts.add("monospace");
        	// Asset files are appended after the built-in names, so a saved name matches either
        	// kind.
        	for (String strFont : strArFonts)
        		m_strArFonts.add(strFont);
        	for (int n = 0; n < m_strArFonts.size(); n++)
        	{
        		String strFont = m_strArFonts.get(n);
        		cAdapter.add(strFont);
        		// The match ignores case. If nothing matches, nItemSel stays -1 and the spinner
        		// keeps its default selection.
        		if (strFont.equalsIgnoreCase(strCurFont))
        			nItemSel = nIndex;
        		nIndex++;
        	}
        	m_cFontName.setAdapter(cAdapter); 
        	if (nItemSel >= 0)
        		m_cFontName.setSelection(nItemSel);
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        }
        
        try
        {
        	ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        	cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	// Each entry is today's date drawn in one pattern, so the user picks a format by
        	// example. The stored "Date format" value is the list position: index 4 shows today as
        	// day.month.year with dots. Reordering these lines changes what saved indices mean.
        	Time cTime = new Time();
        	cTime.setToNow();
        	           	
        	cAdapter.add(cTime.format("%d/%m/%Y"));
        	cAdapter.add(cTime.format("%m/%d/%Y"));
        	cAdapter.add(cTime.format("%Y/%d/%m"));
        	cAdapter.add(cTime.format("%Y/%m/%d"));
        	cAdapter.add(cTime.format("%d.%m.%Y"));
        	cAdapter.add(cTime.format("%m.%d.%Y"));
        	cAdapter.add(cTime.format("%Y.%d.%m"));
        	cAdapter.add(cTime.format("%Y.%m.%d"));
        	
        	m_cComboDateFormat.setAdapter(cAdapter);
        	m_cComboDateFormat.setSelection(nDateFormat);

        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
        
        // Listeners are attached only after every widget has been filled from preferences.
        // Otherwise each setChecked or setProgress call above would trigger a full SavePrefs and a
        // start request.
        m_cGravity.setSelection(nGravity);
        m_cGravity.setOnItemSelectedListener(this);
        m_cFontName.setOnItemSelectedListener(this);
        m_cComboDateFormat.setOnItemSelectedListener(this);
        m_cXPos.setOnEditorActionListener(this);
        m_cYPos.setOnEditorActionListener(this);
        m_cTransparent.setOnSeekBarChangeListener(this);
        m_cTransparentBackGround.setOnSeekBarChangeListener(this);
        m_cSeekFontSize.setOnSeekBarChangeListener(this);
        m_cFontColor.setOnClickListener(this);
        m_cFontColorLow.setOnClickListener(this);
        m_cBackGroundColor.setOnClickListener(this);
        m_cRunAfterReboot.setOnCheckedChangeListener(this);
        m_cCheckBoxShowDate.setOnCheckedChangeListener(this);
        m_cCheckBoxShowBattery.setOnCheckedChangeListener(this);
        m_cCheckBox12HourTimeFormat.setOnCheckedChangeListener(this);
        m_cCheckBoxShowSettings.setOnCheckedChangeListener(this);
        m_cCheckBoxShowTemp.setOnCheckedChangeListener(this);
        m_cCheckBoxUseFarenheit.setOnCheckedChangeListener(this);
        m_cCheckBoxCurrent.setOnCheckedChangeListener(this);
        m_cCheckBoxShowOnLock.setOnCheckedChangeListener(this);
        m_cCheckBoxSeconds.setOnCheckedChangeListener(this);
        findViewById(R.id.ButtonStart).setOnClickListener(this);
        findViewById(R.id.ButtonStop).setOnClickListener(this);
        m_btnDonation  = (Button)findViewById(R.id.ButtonDonation);
        m_btnDonation.setOnClickListener(this);
        registerForContextMenu(m_btnDonation);
        
        // Writing right away stores the defaults used for any missing key. The clock then starts
        // every time the screen opens.
        SavePrefs();
        StartClock();
        
        // A package name containing "Pro" hides the donation button and skips the banner, leaving
        // adView null.
        if (getPackageName().indexOf("Pro") >= 0)
        	m_btnDonation.setVisibility(View.GONE);
        else
        {
        // The banner is added at the end of the main linear layout and requests an ad at once.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutMain);
        layout.addView(adView);
        
     // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        }
    }
    
    @Override
    public void onDestroy()
    {
    	// The banner is released before the superclass teardown.
    	if (adView != null)
    		adView.destroy();
    	super.onDestroy();

    	// isFinishing is false when the activity is only being recreated, for example on a
    	// rotation. Settings are saved and the clock restarted only when the screen is really
    	// closing.
    	if (isFinishing())
    	{
    		SavePrefs();
        	if (m_bShowClock)
        		StartClock();
    	}
    }
    
    /**
     * Asks TaskerReceiver by broadcast to write the settings to a fixed file path given in the
     * "FileName" extra. Any exception is swallowed, so a failure shows nothing.
     */
    private void ExportSettings()
    {
    	try
    	{
    		Intent cIntent = new Intent();
    		cIntent.putExtra("FileName", "/sdcard/clockset.txt");
    		cIntent.setAction(TaskerReceiver.ACTION_EXPORTSETTINGS);
    		sendBroadcast(cIntent);
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Mirror of ExportSettings. It sends the import action with the same path, and any exception
     * is silently ignored.
     */
    private void ImportSettings()
    {
    	try
    	{
    		Intent cIntent = new Intent();
    		cIntent.putExtra("FileName", "/sdcard/clockset.txt");
    		cIntent.setAction(TaskerReceiver.ACTION_IMPORTSETTINGS);
    		sendBroadcast(cIntent);
    	}
    	catch (Exception e)
    	{
    	}    
    }
    
    private void SavePrefs()
    {
        // clear() wipes every key before rewriting, so keys not written below are removed from the
        // file.
        SharedPreferences.Editor cPrefs = getSharedPreferences("Common", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
        cPrefs.clear();
        cPrefs.putInt("Gravity", m_cGravity.getSelectedItemPosition());
        cPrefs.putInt("Font size", m_cSeekFontSize.getProgress() + 1);
        // The name comes from m_strArFonts at the spinner position, relying on the list and
        // adapter sharing order.
        cPrefs.putString("Font name", m_strArFonts.get(m_cFontName.getSelectedItemPosition()));
        cPrefs.putInt("Color", m_nColorFont);
        cPrefs.putInt("Color low", m_nColorFontLow);
        cPrefs.putInt("Color background", m_nColorBackGround);
        cPrefs.putInt("Transparency", m_cTransparent.getProgress());
        cPrefs.putInt("Transparency background", m_cTransparentBackGround.getProgress());
        // Integer.valueOf throws on empty or non-numeric text. The catch then skips the key, and
        // because clear() already ran, the key stays absent until the next valid save. Anything
        // reading it then falls back to its own default.
        try
        {
        	cPrefs.putInt("Horizontal offset", Integer.valueOf(m_cXPos.getText().toString()));
        }
        catch (Exception e) 
        {	
        }
        try
        {
        	cPrefs.putInt("Vertical offset", Integer.valueOf(m_cYPos.getText().toString()));
        }
        catch (Exception e) 
        {	
        }
        try
        {
        	int nValue = Integer.valueOf(m_cEditFlashInterval.getText().toString());
        	// Negative flash, time and warning values are rejected the same way as unparsable
        	// ones: the key is simply not written. For example, "-5" leaves "Flash interval"
        	// missing.
        	if (nValue >= 0)
        		cPrefs.putInt("Flash interval", nValue);
        }
        catch (Exception e) 
        {	
        }
        try
        {
        	int nValue = Integer.valueOf(m_cEditFlashTime.getText().toString());
        	if (nValue >= 0)
        		cPrefs.putInt("Flash time", nValue);
        }
        catch (Exception e) 
        {	
        }
        try
        {
        	int nValue = Integer.valueOf(m_cEditBatTempWarn.getText().toString());
        	if (nValue >= 0)
        		cPrefs.putInt("Battery temperature warning", nValue);
        }
        catch (Exception e) 
        {	
        }
        cPrefs.putBoolean("Start after reboot", m_cRunAfterReboot.isChecked());
        cPrefs.putBoolean("Show date", m_cCheckBoxShowDate.isChecked());
        cPrefs.putBoolean("Show baterry", m_cCheckBoxShowBattery.isChecked());
        cPrefs.putInt("Date format", m_cComboDateFormat.getSelectedItemPosition());
        cPrefs.putBoolean("Time format 12-hour", m_cCheckBox12HourTimeFormat.isChecked());
        cPrefs.putBoolean("Show settings on clock click", m_cCheckBoxShowSettings.isChecked());
        cPrefs.putBoolean("Show temperature", m_cCheckBoxShowTemp.isChecked());
        cPrefs.putBoolean("Use Farenheit", m_cCheckBoxUseFarenheit.isChecked());
        cPrefs.putBoolean("Show current", m_cCheckBoxCurrent.isChecked());
        cPrefs.putBoolean("Show on lockscreen", m_cCheckBoxShowOnLock.isChecked());
        cPrefs.putBoolean("Show seconds", m_cCheckBoxSeconds.isChecked());
        
        // commit writes synchronously, so the values are on disk before the StartClock call that
        // every caller makes next.
        cPrefs.commit();
    }
    
    /**
     * Sends ACTION_STARTCLOCK through startService. Callers use it after every settings change,
     * not only to start the clock, so repeated start requests reach the service.
     */
    private void StartClock()
    {
        try
        {
        	Intent cIntent = new Intent(this, TranslucentClockService.class);
        	cIntent.setAction(TranslucentClockService.ACTION_STARTCLOCK);
        	startService(cIntent);
        	m_bShowClock = true;
        }
        catch (Exception e) 
        {	
        }
    }
    
    /**
     * Stopping also goes through startService, with ACTION_STOPCLOCK. Failures are swallowed just
     * as in StartClock.
     */
    private void StopClock()
    {
        try
        {
        	Intent cIntent = new Intent(this, TranslucentClockService.class);
        	cIntent.setAction(TranslucentClockService.ACTION_STOPCLOCK);
        	startService(cIntent);
        	m_bShowClock = false;
        }
        catch (Exception e) 
        {	
        }
    }
    
	/**
	 * Fires for all three spinners (gravity, font, date format). Like the other handlers, it saves
	 * everything and sends a start request.
	 */
	public void onItemSelected(AdapterView<?> cAdapter, View cView, int nPos, long lId)
	{
		SavePrefs();
    	StartClock();
	}

	public void onNothingSelected(AdapterView<?> cAdapter)
	{
	}

	/**
	 * Each color swatch opens an RGBColorPickerDialog seeded with its current color. The callback
	 * stores the new color, repaints the swatch, saves and restarts the clock.
	 */
	@Override
	public void onClick(View cView)
	{
		switch (cView.getId())
		{
		case R.id.ImageViewFontColor:
			{
				RGBColorPickerDialog cDlg = new RGBColorPickerDialog(this,new RGBColorPickerDialog.OnColorChangedListener() 
				{				
					@Override
					public void colorChanged(int colour) 
					{
						m_nColorFont = colour;
						m_cFontColor.setBackgroundColor(m_nColorFont);
						SavePrefs();
						StartClock();
					}
				}, m_nColorFont );
				cDlg.show();
			}
			break;
		case R.id.ImageViewFontColorLow:
			{
				RGBColorPickerDialog cDlg = new RGBColorPickerDialog(this,new RGBColorPickerDialog.OnColorChangedListener() 
				{				
					@Override
					public void colorChanged(int colour) 
					{
						m_nColorFontLow = colour;
						m_cFontColorLow.setBackgroundColor(m_nColorFontLow);
						SavePrefs();
						StartClock();
					}
				}, m_nColorFontLow );
				cDlg.show();
			}
			break;
		case R.id.ImageViewBackGroundColor:
			{
				RGBColorPickerDialog cDlg = new RGBColorPickerDialog(this,new RGBColorPickerDialog.OnColorChangedListener() 
				{				
					@Override
					public void colorChanged(int colour) 
					{
						m_nColorBackGround = colour;
						m_cBackGroundColor.setBackgroundColor(m_nColorBackGround);
						SavePrefs();
						StartClock();
					}
				}, m_nColorBackGround );
				cDlg.show();				
			}
			break;
		case R.id.ButtonStart:
			SavePrefs();
			// The flag is set here as well as inside StartClock and StopClock, so it follows the
			// button even if sending the request throws.
			m_bShowClock = true;
	    	StartClock();
	    	break;
	    case R.id.ButtonStop:
	    	SavePrefs();
	    	m_bShowClock = false;
	    	StopClock();
	    	break;
		case R.id.ButtonDonation:
			{
				// The donation button opens the context menu registered for it in onCreate rather
				// than acting directly.
				m_btnDonation.showContextMenu();
			}
		break;	
		}		
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {  
        // Both entries open an ACTION_VIEW intent. If no activity can handle the URI, the
        // exception is swallowed, and returning true marks the click handled either way.
        menu.add(R.string.PaypalDonation)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
            {
				@Override
				public boolean onMenuItemClick(MenuItem item) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW);  
					Uri u = Uri.parse(getResources().getString(R.string.DonateHTTP));
					i.setData(u); 
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{	
					}
			        return true;
				}
            }
        );             
        menu.add(R.string.BuyPro)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
        {
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				Intent i = new Intent(Intent.ACTION_VIEW);  
				Uri u = Uri.parse("market://details?id=welretro.TranslucentClockPro");
				i.setData(u); 
				try
				{
					startActivity(i);
				}
				catch (Exception e)
				{	
				}
		        return true;
			}
        }
    );                
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The options menu offers export and import of the settings file through the broadcasts
        // above; returning true shows it.
        menu.add(R.string.ExportSettings)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					ExportSettings();
					return true;
				}
            }
        );
        menu.add(R.string.ImportSettings)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					ImportSettings();
					return true;
				}
            }
        );
        return true;
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Runs on any editor action from the X and Y offset boxes. Returning true consumes the
		// action.
		SavePrefs();
        StartClock();
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Fires for every step of all three seek bars, including programmatic setProgress calls
		// once the listener is attached. So a single drag sends many saves and start requests.
		SavePrefs();
        StartClock();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Shared by all ten check boxes, so any toggle rewrites the whole preference set.
		SavePrefs();
		StartClock();
	}
}
