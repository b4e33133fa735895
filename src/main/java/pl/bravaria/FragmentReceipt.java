/*
 * Shows one transaction receipt built only from fragment arguments, with two share actions and one
 * bottom button. onCreateView reads the arguments, fills the text views, converts the timestamp
 * into the device's zone and wires three click listeners. The isHistory flag read there sets both
 * the button label and what the button does later. The loader overlay is shown when the link-share
 * dialog opens and hidden again in onResume.
 */
package pl.bravaria;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class FragmentReceipt extends Fragment {
    /**
     * Kept as a field because the bottom button's listener reads it after onCreateView has
     * returned.
     */
    String id_merchant;
    /**
     * True when the receipt is opened from history; then the bottom button opens the merchant
     * instead of popping the back stack.
     */
    boolean isHistory;
    RelativeLayout loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_receipt, null);
        loader=(RelativeLayout)root.findViewById(R.id.loader);
        Button ok;
        TextView merchant;
        TextView date;
        TextView drink;
        TextView transaction_id;
        ImageView fb;
        // getArguments() must be non-null; a missing isHistory key reads as false and missing
        // string keys read as null.
        isHistory=getArguments().getBoolean("isHistory");
        this.id_merchant=getArguments().getString("id_merchant");
        String datetime=getArguments().getString("datetime");
        String d=getArguments().getString("drink");
        String id=getArguments().getString("id");
        String merchant_name=getArguments().getString("merchant_name");

        ok=(Button)root.findViewById(R.id.receipt_close);
        merchant=(TextView)root.findViewById(R.id.receipt_merchant);
        drink=(TextView)root.findViewById(R.id.receipt_drink);
        transaction_id=(TextView)root.findViewById(R.id.receipt_id_transaction);
        date=(TextView)root.findViewById(R.id.receipt_date);
        drink.setText(d);
        merchant.setText(merchant_name);
        transaction_id.setText(id);
        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.receipt_title));
        try {

            // Parses an ISO 8601 date-time with milliseconds and offset, then moves it into the
            // default zone: a value ending in T10:15:30.000Z on a UTC+1 device shows 11:15:30
            // after the date.
            DateTime dt = ISODateTimeFormat.dateTime().withZone(DateTimeZone.getDefault()).parseDateTime(datetime);
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy, HH:mm:ss");
            String str = dt.toString(fmt);
            date.setText(str);
        }
        catch (IllegalArgumentException e)
        {

        }
        // If parsing failed, the catch above leaves the date view with its layout text and the
        // screen still opens.
        if(isHistory)
        {
            ok.setText(getResources().getString(R.string.receipt_go_to_merchant_button));
        }
        fb=(ImageView)root.findViewById(R.id.receipt_share);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader stays visible until onResume runs again after the share dialog
                // returns focus.
                loader.setVisibility(View.VISIBLE);
                // The link content is fixed, with an empty description, and carries nothing from
                // this receipt.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle("BeanPass")
                        .setContentDescription(
                                "")
                        .setContentUrl(Uri.parse("http://beanpass.example/share"))
                        .build();

                ShareDialog.show(getActivity(), linkContent);
            }
        });
        ImageView insta;
        insta=(ImageView)root.findViewById(R.id.receipt_insta);
        insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Decodes a bundled drawable and inserts it into the media store, getting a
                    // content URI string back; any NullPointerException from here to the chooser
                    // ends the handler without a message.
                    Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), BitmapFactory.decodeResource(getResources(),
                            R.drawable.preview_share), null, null));
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.setType("image/jpg");
                    // The chooser lets the user pick any app that accepts an image stream.
                    startActivity(Intent.createChooser(shareIntent, "Share..."));
                }catch (NullPointerException e)
                {

                }

            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flag as the label chosen in onCreateView, so the text and the action always
                // match.
                if(isHistory)
                {
                    ((ActivityMain)getActivity()).openMerchant(id_merchant);
                }
                else {
                    // Outside history mode the button closes the receipt by popping the activity's
                    // fragment back stack.
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Hides the overlay shown by the share listener whenever the fragment becomes active
        // again.
        loader.setVisibility(View.GONE);
    }
}
