/*
 * Invitation screen that shows the user's referral code and sends one message through five
 * channels. onCreateView builds share_text once by putting ActivityMain.REFERER_CODE in place of
 * the AAAA token in the share_message resource. Each icon then sends that text: a link-share
 * dialog, a web tweet intent, an email draft, an SMS draft, and a direct send to one chat app if
 * its package is installed. The loader is shown only when the link-share dialog opens and is
 * hidden again in onResume, and of the ApiReferenceDelegate methods only onConnectionLost acts.
 */
package pl.bravaria;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentShare extends Fragment implements ApiReferenceDelegate {
    RelativeLayout loader;

    ImageView fb,tw,mail,txt,what;
    String share_text;
    TextView share_code;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String s=getResources().getString(R.string.share_message);
        // String.replace swaps every AAAA, so resource text "use AAAA" with code X1 becomes "use
        // X1".
        s=s.replace("AAAA", ActivityMain.REFERER_CODE);
        share_text=s;
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_share, null);
        loader=(RelativeLayout)root.findViewById(R.id.loader);
        share_code=(TextView)root.findViewById(R.id.share_code);
        loader.setVisibility(View.GONE);
        fb=(ImageView)root.findViewById(R.id.share_fb);
        tw=(ImageView)root.findViewById(R.id.share_tw);
        mail=(ImageView)root.findViewById(R.id.share_mail);
        txt=(ImageView)root.findViewById(R.id.share_txt);
        what=(ImageView)root.findViewById(R.id.share_what);
        // Shows the raw code, which also ends the invite URL in the link share.
        share_code.setText(ActivityMain.REFERER_CODE);
        ((ActivityMain)getActivity()).setToolbarTitle(getResources().getString(R.string.navigation_share));
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared in onResume once the share dialog gives focus back.
                loader.setVisibility(View.VISIBLE);
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle("BeanPass")
                        .setContentDescription(
                                share_text)
                        .setContentUrl(Uri.parse("http://beanpass.example/invite/"+ActivityMain.REFERER_CODE))
                        .build();

                ShareDialog.show(getActivity(), linkContent);
            }
        });
        tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes spaces and symbols so the whole message stays inside the
                // single text query parameter.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(share_text))));
            }
        });
        mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty mailto recipient opens a draft with no address; subject and body are
                // filled from the extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bean Pass");
                emailIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An sms URI with no number opens a new message, and apps that read the sms_body
                // extra prefill it with the share text.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null));
                i.putExtra("sms_body", share_text);
                getActivity().startActivity(i);
            }
        });
        what.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every installed package, then looks for one whose name contains the chat
                // app's package id.
                List<PackageInfo> packs = getActivity().getApplicationContext().getPackageManager().getInstalledPackages(0);
                boolean installed=false;
                for (int i = 0; i < packs.size(); i++) {
                    PackageInfo p = packs.get(i);
                    // contains rather than equals, so each matching package starts its own send,
                    // while the intent always targets the exact package id.
                    if (p.packageName.contains("com.whatsapp")) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        startActivity(sendIntent);
                        installed=true;
                    }
                }
                // No match leaves installed false and shows a dialog with a fixed message instead.
                if(!installed)
                {
                   ((ActivityMain)getActivity()).showDialog("Brak Whatsapp");
                }
            }
        });
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Hides the overlay the link-share listener turned on.
        loader.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {

    }

    @Override
    public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {

    }

    @Override
    public void onApiError(ApiReference ar) {

    }

    @Override
    public void onConnectionLost() {
        ((ActivityMain)getActivity()).showOfflineDialog();

    }
}
