/*
 * Drives the unlock flow for the paid scenario key as a phase machine on top of TBilling.
 * authentication() checks for an existing purchase, and upDate() does the same check but goes on
 * to buy when nothing is owned and the unlock flag is not yet stored. TBilling reports back
 * through onBillingResult, which routes to AuthChecked or AuthFinished according to the current
 * phase. tick() must be called repeatedly to advance the phases that wait on TBilling or on a
 * dialog. On success the unlock flag is stored through authConfirm.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TAuthentication {
    private static final int PhaseNone = 0;
    private static final int PhaseWait = 1;
    private static final int PhaseBuyCheck = 2;
    private static final int PhaseUpdate = 3;
    private static final int PhaseDetails = 4;
    private static final int PhasePurchase = 5;
    private static final int PhaseBought = 6;
    private static final int PhaseBoughtWait = 7;
    private static final int PhaseCloseWait = 8;
    private static final int PhaseCancel = 9;
    private static final int PhaseError = 10;
    Context context;
    TBilling tBilling;
    /**
     * Current step of the flow; onBillingResult and tick branch on it, and dialog callbacks write
     * it, so it changes only on the UI thread.
     */
    private int phase;

    /**
     * The context must be an Avg, since it is cast to Avg here and in later calls.
     */
    TAuthentication(Context c) {
        context = c;
        tBilling = new TBilling((Avg)context);
    }

    /**
     * Entry point for buying: clean() first so create() builds a fresh BillingManager, whose
     * purchase query answer arrives in onBillingResult while the phase is PhaseUpdate.
     */
    public void upDate() {
        phase = PhaseUpdate;
        tBilling.clean();
        tBilling.create(TBilling.MODE_PURCHASE);
    }

    /**
     * Same query as upDate, but PhaseBuyCheck makes a negative answer end the flow instead of
     * starting a purchase.
     */
    public void authentication() {
        phase = PhaseBuyCheck;
        tBilling.clean();
        tBilling.create(TBilling.MODE_BUYCHECK);
    }

    /**
     * Sets and persists the unlock value 1, which AuthChecked later tests with contains(1) to skip
     * buying.
     */
    private void authConfirm() {
        ((Avg)context).authentication.set(1);
        ((Avg)context).authentication.save();
    }

    /**
     * Called for answers in PhasePurchase; pur is true only when the returned purchases include
     * the configured product.
     */
    public void AuthFinished(boolean pur) {
        if (pur) {
            phase = PhaseWait;
            authConfirm();

            AlertDialog.Builder bld = new AlertDialog.Builder(context);
            bld.setTitle(R.string.app_name);
            bld.setMessage("ロック解除しました(アップデート）");
            bld.setCancelable(false);
            bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The phase is not reset here; tick turns PhaseBought into PhaseBoughtWait and
                    // then PhaseNone, so the follow-up runs two ticks after OK.
                    phase = PhaseBought;
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = bld.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            phase = PhaseNone;
            tBilling.clean();
        }
    }

    /**
     * Called for answers in PhaseBuyCheck or PhaseUpdate; a true answer unlocks just as
     * AuthFinished does.
     */
    public void AuthChecked(boolean pur) {
        if (pur) {
            phase = PhaseWait;
            authConfirm();

            AlertDialog.Builder bld = new AlertDialog.Builder(context);
            bld.setTitle(R.string.app_name);
            bld.setMessage("ロック解除しました(チェック処理)");
            bld.setCancelable(false);
            bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    phase = PhaseBought;
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = bld.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            // Only an upDate call with no stored unlock starts buying: details() begins the
            // product lookup and tick waits for it in PhaseDetails.
            if (phase == PhaseUpdate && !((Avg)context).authentication.contains(1)) { //未購入?
                phase = PhaseDetails;
                tBilling.details();
            } else {
                phase = PhaseNone;
                tBilling.clean();
            }
        }
    }

    /**
     * Offers the upgrade; the upgrade button starts upDate(), while closing or cancelling returns
     * to PhaseNone.
     */
    public void showPurchaseDialog() {
        phase = PhaseWait;
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setIcon(R.mipmap.ic_launcher);
        bld.setTitle(((Avg)context).getString(R.string.app_name));
        bld.setMessage("シナリオロック解除キーを購入すると、本編をすべてプレイできる製品版へアップグレードされます。");
        bld.setNeutralButton("アップグレードする", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upDate();
            }
        });
        bld.setNegativeButton(R.string.purchase_dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                phase = PhaseNone;
            }
        });
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                phase = PhaseNone;
            }
        });
        bld.setCancelable(true);
        bld.create().show();
    }

    /**
     * Drops the billing session at once and holds PhaseCloseWait, which tick leaves alone, until
     * the message is closed or cancelled.
     */
    public void showDialog(String msg) {
        tBilling.clean();
        phase = PhaseCloseWait;
        android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(context);
        bld.setIcon(R.mipmap.ic_launcher);
        bld.setTitle(((Avg) context).getString(R.string.app_name));
        bld.setMessage(msg);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tBilling.clean();
                phase = PhaseNone;
            }
        });
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tBilling.clean();
                phase = PhaseNone;
            }
        });
        bld.setCancelable(true);
        bld.create().show();
    }

    /**
     * Returns false only in PhaseNone, so a true result means a billing step or dialog is still
     * pending.
     */
    public boolean tick() {
        boolean res = true;

        switch (phase) {
            case PhaseNone: res = false; break;
            case PhaseDetails:
                // isBusy stays true until the product lookup callback clears isDetails.
                if (!tBilling.isBusy()) {
                    if (!tBilling.purchase()) {
                        showDialog("エラーが発生しました。");
                    }
                    phase = PhasePurchase;
                }
                break;
            case PhaseUpdate: break;
            // First of the two ticks after the unlock dialog's OK.
            case PhaseBought: phase = PhaseBoughtWait; break;
            case PhaseBoughtWait:
                phase = PhaseNone;
                tBilling.clean();
                // Only when Avg reports phase 6 is the title screen refreshed after unlocking.
                if ( ((Avg)context).getPhase()==6) {
                    ((Avg)context).tScript.resetDownloadFirstFlag();
                    ((Avg)context).ttitlemenu.reloadTitle();
                }
                break;
        }
        return res;
    }

    /**
     * Runs on the UI thread through TBilling.run; an error or cancel from TBilling ends the flow
     * in any phase.
     */
    public void onBillingResult(int mode, int result) {
        if (result == TBilling.RESULTE_ERROR) {
            tBilling.clean();
            phase = PhaseNone;
            return;
        }
        if (result == TBilling.RESULTE_CANCEL) {
            tBilling.clean();
            phase = PhaseNone;
            return;
        }

        switch (phase) {
            case PhaseBuyCheck:
            case PhaseUpdate: AuthChecked(result==TBilling.RESULTE_UPDATE); break;
            // In PhasePurchase the answer comes from the purchase flow that tick started through
            // tBilling.purchase().
            case PhasePurchase: AuthFinished(result==TBilling.RESULTE_UPDATE); break;
            default:
                phase = PhaseNone;
                tBilling.clean();
                break;
        }
    }
}
