/*
 * A panel that hosts emoticon pages in a ViewPager, with a category radio bar and a backspace
 * button. The pages are built once during construction through ViewFactory and passed to an inner
 * adapter that serves them by position. Emoticon and backspace clicks, from the pages or from the
 * panel's own button, go to the single listener set with setListener and are dropped while it is
 * null. The preferred category is checked at start, and its radio button selects page 0.
 */
package com.qz.nearby.business.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EmoticonsPanel extends FrameLayout {
	private static final String TAG = LogUtils.makeLogTag(EmoticonsPanel.class);
	
	// define category indices matched with ViewFactory
	private static final int INDEX_CATEGORY_PREFERRED = 0;
	
	// indicate there has only one viewpager child page.
	private static final int CONTROLLER_COUNT = 1;
	
	/**
	 * Kept for createPanels, which runs during construction and needs a Context to build the
	 * pages.
	 */
	private Context mContext;
	
	// host emoticons pager
	private ViewPager mParentViewPager;
	
	private EmoticonClickListener mListener;
	
	public EmoticonsPanel(Context context) {
	    this(context, null);
    }

	public EmoticonsPanel(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
    }

	public EmoticonsPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.emoticons_panel_container, this);
		
		ImageButton deleteBtn = (ImageButton) view
				.findViewById(R.id.emoji_backspace);
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBackspaceClicked();
				}
			}
		});
		
		mParentViewPager = ((ViewPager)view.findViewById(R.id.container));
		ContainerPagerAdapter adapter = new ContainerPagerAdapter();
		adapter.setData(createPanels());
		mParentViewPager.setAdapter(adapter);
		
		RadioGroup categoryGroup = (RadioGroup) view.findViewById(R.id.category);
		// Only the preferred category is handled; any other checked id leaves the current page
		// unchanged.
		categoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.category_preferred:
					mParentViewPager.setCurrentItem(INDEX_CATEGORY_PREFERRED);
					break;
				default :
					break;
				}				
			}
		});
		
		final RadioButton preferred = (RadioButton) categoryGroup.findViewById(R.id.category_preferred);
		// Consuming ACTION_DOWN and checking the button there makes it select on press rather than
		// on release; other actions return false.
		preferred.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					preferred.setChecked(true);
					return true;					
				}
				return false;
			}
		});
		preferred.setChecked(true);
	}
	
	public void setListener(EmoticonClickListener listener) {
		this.mListener = listener;
	}
	
	private List<View> createPanels() {
		List<View> panels = new ArrayList<View>();
		// Wraps mListener rather than passing it directly, so a listener set after construction
		// still receives the pages' clicks.
		EmoticonClickListener listener = new EmoticonClickListener() {
			
			@Override
			public void onEmoticonClick(String code) {
				if (mListener != null)
					mListener.onEmoticonClick(code);
				
			}
			
			@Override
			public void onBackspaceClicked() {
				if (mListener != null)
					mListener.onBackspaceClicked();				
			}
		};
		// Adds exactly one page, at index 0, which matches CONTROLLER_COUNT.
		panels.add(ViewFactory.create(mContext, INDEX_CATEGORY_PREFERRED, listener));
		return panels;
	}
	
	class ContainerPagerAdapter extends PagerAdapter {
		private List<View> mData;

		public void setData(List<View> data) {
			mData = data;
		}

		@Override
		public int getCount() {
			// The count comes from the constant rather than mData's size, so a page added in
			// createPanels also needs CONTROLLER_COUNT raised.
			return CONTROLLER_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is returned as its own key object, so an identity check is enough.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mData.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager pager = ((ViewPager) container);
			// The same view instances are reused; removeView in destroyItem detaches a page before
			// it can be added again.
			View view = mData.get(position);
			pager.addView(view);
			return view;
		}
	}
	
	public interface EmoticonClickListener {
		void onEmoticonClick(String code);
		
		void onBackspaceClicked();
	}

}
