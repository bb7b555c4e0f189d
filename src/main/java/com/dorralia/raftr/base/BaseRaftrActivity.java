/*
 * Base activity that injects RaftrData and an Otto Bus in onCreate, locks the screen to portrait
 * and keeps a CompositeDisposable that is cleared on destroy. Layouts passed by id are placed
 * inside a shared base layout that also holds a progress overlay, toggled by the loading methods.
 * The bus is registered only between onResume and onPause, so the profile-event handler runs only
 * while the activity is in the foreground. When shouldUpdateProfile is set, the next
 * GetProfileSuccessEvent is cached as the user's own profile.
 */
package com.dorralia.raftr.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.dorralia.raftr.R;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.events.userprofile.GetProfileSuccessEvent;
import com.dorralia.raftr.storage.RaftrData;
import com.dorralia.raftr.utils.ViewUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

@Deprecated
public abstract class BaseRaftrActivity extends AppCompatActivity {

    @Inject public RaftrData raftrData;
    @Inject public Bus bus;
    protected CompositeDisposable compositeSubscription;
    /**
     * Lives in activity_base, not in the subclass layout; the overlay methods dereference it, so
     * it must be bound before they are called.
     */
    @BindView(R.id.progress_layout) ConstraintLayout progressLayout;
    public Snackbar snackbar;
    /**
     * Mirrors the overlay visibility; only showLoadingOverlay and hideLoadingOverlay change it.
     */
    private boolean isLoading = false;
    private boolean shouldUpdateProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection follows super.onCreate and precedes onResume, which needs bus to be non-null.
        RaftrApplication.getRaftrComponent().inject(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        compositeSubscription = new CompositeDisposable();
    }

    @Override
    protected void onResume() {
        bus.register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (compositeSubscription != null) {
            compositeSubscription.clear();
        }
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup view = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.activity_base, null);
        ViewGroup mainContainer = view.findViewById(R.id.main_container);
        getLayoutInflater().inflate(layoutResID, mainContainer, true);
        // This calls the View overload of setContentView, not this int overload, so there is no
        // recursion.
        setContentView(view);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void showLoadingOverlay() {
        progressLayout.setVisibility(View.VISIBLE);
        isLoading = true;
    }

    public void hideLoadingOverlay() {
        progressLayout.setVisibility(View.GONE);
        isLoading = false;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void showErrorSnackbar(View view, String errorMessage,
                                  View.OnClickListener clickListener, int length) {
        // The field keeps the most recent snackbar; nothing is shown if the helper returns null.
        snackbar = ViewUtils.makeErrorSnackBar(view, errorMessage, clickListener, length);
        if (snackbar != null) {
            snackbar.show();
        }
    }

    public boolean isWriteStoragePermissionGranted() {
        // Returns true only when already granted; otherwise it starts an asynchronous request with
        // code 2 and returns false, so callers must act again once the result arrives.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return false;
        }
    }

    @Subscribe
    public void onGetProfileSuccessEvent(GetProfileSuccessEvent event) {
        // The flag is cleared before caching, so only the first event after it is set updates the
        // stored profile.
        if (shouldUpdateProfile) {
            shouldUpdateProfile = false;

            // Cache the updated profile data
            raftrData.setOwnProfile(event.profile);
        }
    }
}
