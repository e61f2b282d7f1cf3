/*
 * Lets the user set a number of up to six decimal digits on digit wheels, starting from the
 * "DimValue" intent extra. It also shows two checkboxes seeded from intent extras. onCreate seeds
 * each wheel with one place of that value, and the wheel listeners share the wheelScrolled flag to
 * decide when updateStatus runs. The OK button packs getDimension and both checkbox states into a
 * result Intent with RESULT_OK and finishes.
 */
package com.meldeto.wizplanpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;

import com.meldeto.lib.wheel.OnWheelChangedListener;
import com.meldeto.lib.wheel.OnWheelScrollListener;
import com.meldeto.lib.wheel.WheelView;
import com.meldeto.lib.wheel.adapters.NumericWheelAdapter;

public class DimensionActivity extends Activity {
    
    /**
     * Set to true while a wheel is being dragged, so that changedListener skips updateStatus until
     * scrolledListener sees the scroll finish.
     */
    private boolean wheelScrolled = false;
    
    int initValue;
    
    CheckBox chkViewDimLayerMeasured;
    CheckBox chkViewDimLayerUnmeasured;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Retrieve init values from intent    
        initValue      = getIntent().getIntExtra          ("DimValue", 0);
        
        setContentView(R.layout.dim_layout);

        // The second argument is the power of ten this wheel stands for, so dim_1 is the
        // hundred-thousands place and dim_6 the units place.
        initWheel(R.id.dim_1, 5);
        initWheel(R.id.dim_2, 4);
        initWheel(R.id.dim_3, 3);
        initWheel(R.id.dim_4, 2);
        initWheel(R.id.dim_5, 1);
        initWheel(R.id.dim_6, 0);
        // dim_6 is hidden but still initialised and still read by getDimension, so the units digit
        // of DimValue is returned unchanged.
        findViewById(R.id.dim_6).setVisibility(View.GONE);
        
        chkViewDimLayerMeasured = findViewById(R.id.chkViewDimLayerMeasured);
        // Both checkboxes default to checked when the caller does not pass the matching extra.
        chkViewDimLayerMeasured.setChecked(getIntent().getBooleanExtra       ("viewDimLayerMeasured"      , true));

        chkViewDimLayerUnmeasured = findViewById(R.id.chkViewDimLayerUnmeasured);
        chkViewDimLayerUnmeasured.setChecked(getIntent().getBooleanExtra       ("viewDimLayerUnmeasured"      , true));
                
        Button btnOk = findViewById(R.id.btnDimOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The caller reads these three keys from the returned Intent: the
						// dimension and the two layer-visibility flags.
						Intent returnIntent = new Intent();
						// Exit and forward dimension to calling Activity 
						returnIntent.putExtra("DimensionReturn", getDimension());
						returnIntent.putExtra("viewDimLayerMeasuredReturn", chkViewDimLayerMeasured.isChecked());
						returnIntent.putExtra("viewDimLayerUnmeasuredReturn", chkViewDimLayerUnmeasured.isChecked());
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
	
					}
        });
        
        updateStatus();
        
    }
    
    // Wheel scrolled flag
    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
        }
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            // Runs updateStatus once the scroll has ended, because changedListener skips it while
            // wheelScrolled is true.
            updateStatus();
        }
    };
    
    // Wheel changed listener
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Item changes that are not part of a user drag update the status right away.
            if (!wheelScrolled) {
                updateStatus();
        }}
    };
    
    // Updates status
    private void updateStatus() {

    }
    
    private void initWheel(int id, int digit) {
        WheelView wheel = getWheel(id);
        wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        // Takes the digit at this place, for example initValue 12345 and digit 2: 12345/100 is
        // 123.45, the cast gives 123, and 123%10 gives 3.
        wheel.setCurrentItem((int)(initValue/Math.pow(10,digit))%10 - wheel.getCurrentItem());
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        // Cyclic wheels wrap from 9 to 0 and back, so each wheel only ever holds a single digit 0
        // to 9.
        wheel.setCyclic(true);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }
    
    // Wheels
    private WheelView getWheel(int id) {
        return findViewById(id);
    }
    
    // Checks the current value of a wheel
    private boolean testWheelValue(int id, int value) {
        return getWheel(id).getCurrentItem() == value;
    }  
    
    // Scrolls a wheel by a random amount
    private void mixWheel(int id) {
    	WheelView wheel = getWheel(id);
    	wheel.scroll((int)(Math.random() * 50) - 25, 2000);
    }
    
    // sets a specific dimension
    private void setDimension(int dim) {
    	WheelView wheel;
    	wheel = getWheel(R.id.dim_1);
    	wheel.scroll(10+dim/100000 - wheel.getCurrentItem(), 2000);    	

    	wheel = getWheel(R.id.dim_2);
    	wheel.scroll(-10+dim/10000%10 - wheel.getCurrentItem(), 2000);  	

    	wheel = getWheel(R.id.dim_3);
    	wheel.scroll(+10+dim/1000%10 - wheel.getCurrentItem(), 2000);    	

    	wheel = getWheel(R.id.dim_4);
    	wheel.scroll(-10+dim/100%10 - wheel.getCurrentItem(), 2000);    	

    	wheel = getWheel(R.id.dim_5);
    	wheel.scroll(+10+dim/10%10 - wheel.getCurrentItem(), 2000);    	
    	
    	wheel = getWheel(R.id.dim_6);
    	wheel.scroll(-10+dim%10 - wheel.getCurrentItem(), 2000);
    	
    }

    // get the specific dimension
    private int getDimension() {
    	// Rebuilds the number from the place values, for example wheels 0,1,2,3,4,5 give
    	// 0+10000+2000+300+40+5 = 12345.
    	return getWheel(R.id.dim_1).getCurrentItem()*100000 +
    		   getWheel(R.id.dim_2).getCurrentItem()*10000 +
    		   getWheel(R.id.dim_3).getCurrentItem()*1000 +
    		   getWheel(R.id.dim_4).getCurrentItem()*100 +
    		   getWheel(R.id.dim_5).getCurrentItem()*10 +
    		   getWheel(R.id.dim_6).getCurrentItem();
    }

}
