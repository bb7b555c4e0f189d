/*
 * Shows a sheet for a QR bitmap given at construction, with actions to print it, share it, or
 * close. Printing sends the bitmap to the system print framework scaled to fit the page, and
 * export hands it to IntentUtils.shareBitmap. Each action dismisses the sheet afterwards.
 */
package com.dorralia.raftr.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.print.PrintHelper;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorralia.raftr.R;
import com.dorralia.raftr.utils.IntentUtils;

public class QRExportBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Used by both the print and export actions, and set once in the constructor.
     */
    private final Bitmap qRBitmap;

    public QRExportBottomSheetFragment(Bitmap qRBitmap) {
        this.qRBitmap = qRBitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_qr_export, container, false);

        ButterKnife.bind(this, root);

        return root;
    }

    @OnClick(R.id.close_button)
    public void onEditClicked() {
        this.dismiss();
    }

    @OnClick(R.id.add_to_pay_button)
    public void onAddToPayClicked() {
        this.dismiss();
    }

    @OnClick(R.id.print_code_button)
    public void onPrintCodeClicked() {
        PrintHelper printHelper = new PrintHelper(getActivity());
        // SCALE_MODE_FIT scales the whole code to fit the page without cropping.
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

        // The first argument is the print job's name.
        printHelper.printBitmap("QRCode - print", this.qRBitmap);

        this.dismiss();
    }

    @OnClick(R.id.export_button)
    public void onExportClicked() {
        IntentUtils.shareBitmap(requireContext(), this.qRBitmap);
        this.dismiss();
    }
}
