package com.qz.nearby.business.utils;

import android.view.View;

/**
 * ViewWrapper for holding a View together with an icon resource id
 * */
public class ViewWrapper <T extends View>{

	/**
	 * Both fields are mutable. Neither the icon id nor the view is checked.
	 */
	private int resIconId;
	private T data;

    public ViewWrapper( int resIconId, T data) {
		this.resIconId = resIconId;
		this.data = data;
    }

	public int getResIconId() {
		return resIconId;
	}

	public void setResIconId(int resIconId) {
		this.resIconId = resIconId;
	}

	public void setData(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
    
}
