/*
 * Shows a non-cancelable subscription dialog that lists purchase options, runs a countdown and
 * forwards button presses to a PaywallListener. onCreateView inflates the layout and blocks
 * cancelling. onViewCreated then starts the countdown on the main looper, builds one row per
 * option and wires the buttons. The countdown reposts itself each second but only decrements while
 * buttonsEnabled is true; onResume sets it, onPause clears it, and the primary and secondary
 * buttons clear it until their message dialog calls back. At zero the dialog becomes cancelable
 * and the continue and close buttons appear. trialDays, countdownSeconds, showPrices, title and
 * subtitle are static, so all instances share them, and the countdown decrements countdownSeconds
 * in place.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnenia.clipglider3.DrawableRes;
import com.obnenia.clipglider3.IdRes;
import com.obnenia.clipglider3.LayoutRes;
import com.obnenia.clipglider3.StringRes;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PaywallFragment extends DialogFragment
{
    /**
     * trialDays is the period length that price comparison treats as one unit. Nothing in this
     * class resets countdownSeconds, so a later paywall starts from whatever count remains.
     */
    public static int trialDays=30, countdownSeconds=30;
    /**
     * When false, populateOptions hides the per-period price and savings labels on every row.
     */
    public static boolean showPrices=true;
    public static String title,subtitle;
    /**
     * Set in onCreateView and read by CountRunnable's initializer, so the countdown can only be
     * created after the view exists.
     */
    private View rootView;
    /**
     * handler and countdownTask are created together in startCountdown and cleared together in
     * stopCountdown.
     */
    private Handler handler;
    private Runnable countdownTask;
    /**
     * Cast to AppCompatActivity to reach the fragment manager, and passed to every listener call.
     * The no-arg constructor leaves it null, so showDialog then returns without showing.
     */
    private Activity activity;
    private PaywallListener listener;
    /**
     * Opaque value handed back to the listener as userData; this class never reads it.
     */
    private Object payload;
    /**
     * Each sku is passed as the second argument of the MessageDialogFragment its button opens.
     */
    private String primarySku,secondarySku;
    /**
     * The countdown only ticks while this is true. It starts false and is switched by onResume, onPause and
     * the purchase buttons.
     */
    private boolean buttonsEnabled=false;
    /**
     * Price in currency units of the option whose days equal trialDays. It stays 1.0 when no
     * option matches.
     */
    private double basePrice=1.0;
    /**
     * Raw List; populateOptions casts each element to SubscriptionOption.
     */
    private List options;

    public PaywallFragment() {
        super();
    }
    /**
     * options must be non-null here, because the for-each loop below dereferences it.
     */
    public PaywallFragment(Activity activity, PaywallListener listener, Object payload, List<SubscriptionOption> options, String primarySku, String secondarySku) {
        super();
        this.activity = activity;
        this.listener=listener;
        this.payload=payload;
        this.options=options;
        this.primarySku=primarySku;
        this.secondarySku=secondarySku;
        for(SubscriptionOption o : options) {
            // If several options match trialDays, the last one wins. Example: days 30 with
            // priceMicros 3990000 gives basePrice 3.99.
            if (o.days==trialDays) basePrice=o.priceMicros/1000000.0;
        }
    }

    /**
     * The instance initializer looks both views up in rootView when the runnable is built.
     */
    private class CountRunnable implements Runnable
    {public TextView countdownLabel, continueButton;
        {   this.countdownLabel=rootView.findViewById(IdRes.paywallCountdown);
            this.continueButton=rootView.findViewById(IdRes.paywallContinue);
        }
        @Override
        public void run() {
            // Each tick shows the label and the current count, then reposts itself one second
            // later. The count only drops while buttonsEnabled, so a paused dialog keeps showing
            // the same number, e.g. 30 until the dialog resumes, then 29.
            if (countdownSeconds>0) {
                String label=localizedString(StringRes.paywallCountdown);
                countdownLabel.setText(label+" "+countdownSeconds);
                if (buttonsEnabled) countdownSeconds--;
                handler.postDelayed(this,1000);
            }
            else {
                // The zero branch does not repost, which ends the loop. The continue button takes
                // the label's place and gets a higher elevation so it draws above the label.
                setCancelable(true);
                countdownLabel.setVisibility(View.INVISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                countdownLabel.setElevation(1);
                continueButton.setElevation(2);
                // Acts like onCloseClicked: notify the listener, then dismiss().
                continueButton.setOnClickListener((view) -> {
                    if (listener!=null) listener.onCloseRequested(activity,PaywallFragment.this,payload);
                    dismiss();
                });
                rootView.findViewById(IdRes.paywallClose).setVisibility(View.VISIBLE);
            }
        }
    } ;
    /**
     * The first tick runs as soon as the main looper handles the post, not after a one-second
     * delay.
     */
    private void startCountdown() {
        handler = new Handler(Looper.getMainLooper());
        countdownTask=new CountRunnable();
        handler.post(countdownTask);
    }

    /**
     * Each option is inflated with a null parent, so it has no layout params until addView; that
     * is why the margins are set after adding the row.
     */
    private void populateOptions() {
        if (options==null) return;
        for (int i=0; i<options.size(); i++) {
            ViewGroup optionList=rootView.findViewById(IdRes.paywallOptions);
            View optionView=getLayoutInflater().inflate(LayoutRes.paywallOption,null);
            TextView optionTitle=optionView.findViewById(IdRes.optionTitle);
            TextView optionSavePercent=optionView.findViewById(IdRes.optionSave);
            TextView optionPrice=optionView.findViewById(IdRes.optionPrice);
            TextView optionAmountPerMonth=optionView.findViewById(IdRes.optionPerPeriod);
            SubscriptionOption o=(SubscriptionOption)options.get(i);
            optionTitle.setText(o.title);
            optionPrice.setText(o.price);
            if (showPrices) {
                // Example: basePrice 3.99 and a 365-day option at 29990000 micros. 365/30 is about
                // 12.17 periods, giving about 2.46 per period and 100*(3.99-2.46)/3.99, about 38
                // percent saved.
                double optionNumTrials=(double)o.days/(double)trialDays;
                double optionAmountPerMonthDouble=(o.priceMicros/optionNumTrials)/1000000;
                double savePercentDouble=100*(basePrice-optionAmountPerMonthDouble)/basePrice;
                // The cast truncates toward zero, so 38.2 shows as 38. A pricier option gives a
                // negative number.
                int savePercentInt=(int)savePercentDouble;
                optionSavePercent.setText(localizedString(StringRes.paywallSave)+" "+savePercentInt+localizedString(StringRes.paywallPercent));
                // Formats in the device locale's currency; the row's total price shows the
                // option's own price string instead.
                NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
                String formattedPrice=currencyFormatter.format(optionAmountPerMonthDouble);
                optionAmountPerMonth.setText(formattedPrice+" "+localizedString(StringRes.paywallPerPeriod));
                // Options no longer than trialDays hide both labels. For those rows the values
                // above are computed but never shown, including the Infinity that days 0 produces.
                if (o.days==0 || o.days<trialDays || o.days==trialDays) {
                    optionAmountPerMonth.setVisibility(View.GONE);
                    optionSavePercent.setVisibility(View.GONE);
                }
            }
            else {
                optionAmountPerMonth.setVisibility(View.GONE);
                optionSavePercent.setVisibility(View.GONE);
            }
            optionView.setOnClickListener((view -> onOptionClicked(o,view)));
            optionList.addView(optionView);
            ViewGroup.LayoutParams objectLayoutParams=optionView.getLayoutParams();
            // This cast assumes the option container hands out LinearLayout params.
            LinearLayout.LayoutParams linearParams=(LinearLayout.LayoutParams)objectLayoutParams;
            linearParams.rightMargin=10;
            linearParams.leftMargin=10;
            linearParams.topMargin=10;
            // Rows get 10 on the left, right and top. Only the last row also gets 10 at the
            // bottom.
            linearParams.bottomMargin=(i==(options.size()-1)) ? 10 : 0;
        };
    };

    private void onOptionClicked(SubscriptionOption o, View view) {
        if (listener!=null) listener.onOptionSelected(activity,this,payload,o.sku);
    }

    /**
     * The listener is notified before dismiss(), so the fragment is still attached during the
     * callback.
     */
    private void onCloseClicked(View view) {
        if (listener!=null) listener.onCloseRequested(activity,this,payload);
        dismiss();
    }

    /**
     * Unlike close, restore leaves the dialog open.
     */
    private void onRestoreClicked(View view) {
        if (listener!=null) listener.onRestoreRequested(activity,this,payload);
    }

    /**
     * Given to the message dialog as its callback. It makes the paywall visible again and lets the
     * countdown run.
     */
    private void restoreAlphaPrimary(View view) {
       view.setAlpha(1);
       buttonsEnabled=true;
    }

    /**
     * view is the fragment's root view (see onViewCreated), so the whole paywall turns transparent
     * and the countdown freezes while the message dialog is up. dummy is the tapped button and is
     * unused. Exceptions from show are ignored.
     */
    private void onPrimaryClicked(View view, View dummy) {
        view.setAlpha(0);
        buttonsEnabled=false;
        if (listener!=null) listener.onPrimaryPurchase(activity,this);
        DialogFragment dialog=new MessageDialogFragment(localizedString(StringRes.paywallPrivacyTitle),primarySku,()->restoreAlphaPrimary(view));
        try {dialog.show(getHostFragmentManager(),"");} catch (Exception e) {}
    }

    private void onLaterClicked(View view) {
        if (listener!=null) listener.onLaterRequested(activity,this);;
    }

    private void onHelpClicked(View view) {
        if (listener!=null) listener.onHelpRequested(activity,this);;
    }

    private void restoreAlphaSecondary(View view) {
        view.setAlpha(1);
        buttonsEnabled=true;
    }

    /**
     * Mirrors onPrimaryClicked, but with the terms title, the secondary sku and the secondary
     * listener callback.
     */
    private void onSecondaryClicked(View view, View dummy) {
        view.setAlpha(0);
        buttonsEnabled=false;
        if (listener!=null) listener.onSecondaryPurchase(activity,this);
        DialogFragment dialog=new MessageDialogFragment(localizedString(StringRes.paywallTermsTitle),secondarySku,()->restoreAlphaSecondary(view));;
        try {dialog.show(getHostFragmentManager(),"");} catch (Exception e) {}
    }

    /**
     * onResumed and onPaused are empty hooks called from onResume and onPause, before
     * buttonsEnabled changes there.
     */
    public void onResumed() {}

    public void onPaused() {}

    /**
     * Does nothing when the activity is missing, finishing or destroyed. An IllegalStateException
     * from show, such as one thrown after the host saved its state, is ignored.
     */
    public void showDialog() {
       if (activity==null || activity.isFinishing() || activity.isDestroyed()) return;
       try {show(getHostFragmentManager(),"");} catch (IllegalStateException e) {};
    }

    @Override
    public void onPause() {
        super.onPause();
        onPaused();
        // Clearing buttonsEnabled here freezes the countdown until onResume sets it again.
        buttonsEnabled=false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumed();
        // Set on every resume, so a countdown paused by onPause continues from where it stopped.
        buttonsEnabled=true;
    }

    /**
     * Writes nothing to the bundle; the constructor's fields live only in this instance.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Runs first, since the runnable needs rootView. Its first tick still waits for the main
        // looper, after this method returns.
        startCountdown();
        populateOptions();
        TextView tTitle=view.findViewById(IdRes.paywallTitle);
        TextView tSubtitle=view.findViewById(IdRes.paywallSubtitle);
        tTitle.setText(title);
        tSubtitle.setText(subtitle);
        view.findViewById(IdRes.paywallClose).setOnClickListener((v)->onCloseClicked(v));
        view.findViewById(IdRes.paywallRestore).setOnClickListener((v)->onRestoreClicked(v));
        view.findViewById(IdRes.paywallPrivacy).setOnClickListener((v)->onPrimaryClicked(view,v));
        view.findViewById(IdRes.paywallLater).setOnClickListener((v)->onLaterClicked(v));
        // The help button is wired only when a listener exists, and shown only when shouldShowHelp
        // returns true.
        if (listener!=null) {
            view.findViewById(IdRes.paywallHelp).setOnClickListener((v) -> onHelpClicked(v));
            if (listener!=null && listener.shouldShowHelp(activity,this,payload)) view.findViewById(IdRes.paywallHelp).setVisibility(View.VISIBLE);
        }
        view.findViewById(IdRes.paywallTerms).setOnClickListener((v)->onSecondaryClicked(view,v));
    }

    /**
     * Can be called more than once: the handler check skips the removal, and exceptions from dismiss()
     * are ignored.
     */
    public void stopCountdown() {
        // Removing the callbacks stops pending ticks, so the runnable stops reposting before the
        // dialog is dismissed.
        if (handler!=null) {
            handler.removeCallbacks(countdownTask);
            countdownTask=null;
            handler=null;
        }
        try {
            dismiss();
        }
        catch (Exception e) {}
    }

    public FragmentManager getHostFragmentManager() {
        // Returns null without an activity. A host that is not an AppCompatActivity makes the cast
        // throw ClassCastException.
        if (activity==null) return null;
        else return ((AppCompatActivity)activity).getSupportFragmentManager();
    }

    public String localizedString(int resId) {
        // Falls back to "?" when isAdded() is false.
        if (isAdded()) return getResources().getString(resId);
        else return "?";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(LayoutRes.paywall,container,false);
        // Skipped when getDialog() or its window is null. requestFeature only works before the window
        // gets its content, so it stays in view creation.
        if (getDialog()!=null && getDialog().getWindow()!=null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rootView.setBackgroundResource(DrawableRes.paywallBackground);
        }
        // Back and outside taps do nothing until the countdown reaches zero and CountRunnable sets
        // the dialog cancelable again.
        setCancelable(false);
        return rootView;
    }
}
