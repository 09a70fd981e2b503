/*
 * Shows a payment chooser dialog with two tappable rows, one for cash and one for a hongbao
 * reward. It builds them by inflating a shared dialog layout and adding one row per option into
 * its panel. Each row carries its option constant as the view tag, and a tap hands that tag to the
 * registered listener and closes the dialog. The listener must be set through setListener before
 * the user taps, because taps do nothing while it is null.
 */
package com.qz.nearby.business.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qz.nearby.business.R;
import com.qz.nearby.business.utils.LogUtils;

public class PaymentDialogFragment extends DialogFragment {
    private static final String TAG = LogUtils.makeLogTag(PaymentDialogFragment.class);
    /**
     * Tag values stored on the rows and passed back through onPay to identify which option was
     * chosen.
     */
    public static final String PAYMENT_MONEY = "payment_money";
    public static final String PAYMENT_HONGBAO = "payment_hongbao";
    
    public static PaymentDialogFragment newInstance() {
        return new PaymentDialogFragment();
    }
    
    /**
     * Null until setListener is called; as a plain field it is not kept in saved state, so a
     * recreated dialog starts with no listener.
     */
    private OnPaymentDialogFragmentClickListener mListener;
    public void setListener(OnPaymentDialogFragmentClickListener listener) {
        mListener = listener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View v = factory.inflate(R.layout.fragment_checked_dialog, null);
        LinearLayout panel = (LinearLayout) v.findViewById(R.id.panel);
        factory.inflate(R.layout.fragment_checked_dialog, null);
        // Cash is added to the panel before hongbao, so it comes first in the panel's layout
        // order.
        panel.addView(createItem(factory, R.drawable.ic_item_money_enable, R.string.cash, PAYMENT_MONEY));
        panel.addView(createItem(factory, R.drawable.ic_item_hongbao_enable, R.string.hongbao_dashang, PAYMENT_HONGBAO));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setView(v)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        
        builder.setTitle(R.string.pay);
        return builder.create();
    }

    /**
     * Builds one option row from the item layout and sets its icon and label; the click handler
     * reads the option back from the view tag rather than from this argument.
     */
    private View createItem(LayoutInflater inflater, int iconResid, int textResid, String tag) {
        View v = inflater.inflate(R.layout.item_compose, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.icon);
        imageView.setImageResource(iconResid);
        TextView text = (TextView) v.findViewById(R.id.text);
        text.setText(textResid);
        v.setTag(tag);
        v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap does nothing and the dialog stays open; with one,
                    // the row's tag is delivered before the dialog is dismissed.
                    if (mListener != null) {
                        mListener.onPay((String) v.getTag());
                        dismiss();
                    }
                }
        });
        
        return v;
    }

    public interface OnPaymentDialogFragmentClickListener {
        void onPay(String tag);
    }
}
