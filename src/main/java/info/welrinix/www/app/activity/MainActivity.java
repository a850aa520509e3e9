/*
 * Runs the main screen: a proxy list fed by a Socket.IO connection, a banner list loaded with
 * Retrofit, and buttons for a floating window, sharing and rating. onCreate creates the
 * preferences store, floating window and main-looper Handler before the setup methods, because
 * socket listeners post view updates through that Handler and save payloads into the preferences.
 * Each "home" payload is saved, parsed into data, and either shown in the proxy adapter or, when
 * the server's version is newer, replaced by a non-cancelable update dialog. onResume reconnects,
 * onDestroy detaches, and request code 5 links the overlay permission screen to onActivityResult.
 */
package info.welrinix.www.app.activity;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.socket.client.Socket;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import retrofit2.Callback;
import retrofit2.Response;

import info.welrinix.www.R;
import info.welrinix.www.app.adapter.AdapterBanner;
import info.welrinix.www.app.adapter.AdapterProxy;
import info.welrinix.www.net.model.Banner;
import info.welrinix.www.net.model.Proxy;
import info.welrinix.www.net.api.ApiClient;
import info.welrinix.www.net.api.BannerApi;
import info.welrinix.www.services.FloatingWindow;
import info.welrinix.www.services.ToastUtilsKt;
import info.welrinix.www.prefs.AppPreferences;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.cheshmak.android.sdk.core.Cheshmak;

public final class MainActivity extends AppCompatActivity {

    // Looks a view up once and keeps it for later calls.
    public View findCachedView(int i) {
        // The map is created on first use and keyed by the id boxed as an Integer. A null result
        // from findViewById is stored too, but the read below treats a null entry as a miss, so
        // such ids are looked up again on every call instead of staying null.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(i, view);
        }
        return view;
    }

    /**
     * Created by setupProxyAdapter in onCreate; the socket "home" listener and the startup restore
     * both call setList on it, so it must exist before connectSocket runs.
     */
    public AdapterProxy adapter;
    /**
     * Last parsed server payload; replaced on every "home" event and at startup from the saved
     * copy, and read by the row click handler to find the link for a tapped position.
     */
    public Proxy data;
    private FloatingWindow simpleFloatingWindow;
    /**
     * Main-looper Handler that the socket listeners use to move view updates onto the UI thread.
     */
    public Handler handler;
    /**
     * Created once by connectSocket and kept for the activity's lifetime; null before that, which
     * onResume and onDestroy check.
     */
    private Socket socket;
    private AppPreferences offlineData;
    /**
     * Backing list for the banner adapter; loadBanners clears and refills it, so setupBannerList
     * must create it before the request is sent.
     */
    private List<Banner> list;
    private AdapterBanner adapterBanner;
    private HashMap viewCache;

    /**
     * Static accessors like this one let the anonymous listeners reach private fields through the
     * activity instance passed in.
     */
    public static final AdapterBanner getAdapterBanner(MainActivity activity) {
        return activity.adapterBanner;
    }

    public static final void showNotifyDialog(final MainActivity activity, final String title, final String desc) {
        activity.showNotifyDialog(title, desc);
    }

    public static final void showUpdateDialog(final MainActivity activity, final String title, final String desc, final String ok) {
        activity.showUpdateDialog(title, desc, ok);
    }

    /**
     * Builds the overlay-permission prompt. Views are looked up only after show(), since the
     * dialog's content is inflated then; the title and description lookups are used without null
     * checks, so the layout must contain both ids. OK opens the permission settings and then
     * closes the dialog, Cancel only closes it.
     */
    private final void showNotifyDialog(final String title, final String desc) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(R.layout.dialog_notify);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the layout's own background visible
            // instead of the default dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();

        TextView textView = dialog.findViewById(R.id.tv_dialogNotify_title);
        textView.setText(title);

        textView = dialog.findViewById(R.id.tv_dialogNotify_desc);
        textView.setText(desc);

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    startOverlayPermissionRequest(MainActivity.this);
                    dialog.dismiss();
                }
            });
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_cancel);
        if (textView != null) {
            textView.setOnClickListener(new DismissClickListener(dialog));
        }
    }

    /**
     * Reuses the notify layout as a forced-update prompt: it ignores back presses and outside
     * touches, the cancel view is set to GONE so it takes no space, and OK is restyled as a
     * white-text button that opens this package's store listing. The OK click never dismisses the
     * dialog, so it stays open after the store is launched.
     */
    private final void showUpdateDialog(String title, String desc, String ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_notify);

        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();

        // Applied after show() but still effective: back presses and outside touches no longer
        // close the dialog.
        dialog.setCancelable(false);
        TextView textView = dialog.findViewById(R.id.tv_dialogNotify_title);
        if (textView != null) {
            textView.setText(title);
        }

        textView = dialog.findViewById(R.id.tv_dialogNotify_desc);
        if (textView != null) {
            textView.setText(desc);
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            textView.setText(ok);
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_cancel);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            textView.setBackground(
                    androidx.core.content.ContextCompat.getDrawable(this, R.drawable.button_style));
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            // Padding is in raw pixels, not dp: 20 on the left and right, 12 on the top and
            // bottom.
            textView.setPadding(20, 12, 20, 12);
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        textView = dialog.findViewById(R.id.tv_tv_dialogNotify_ok);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    Context context = MainActivity.this;
                    Context applicationContext = context.getApplicationContext();
                    // The package name comes from the application context, so the link always
                    // points at this installed app's own listing.
                    Uri uri = Uri.parse("market://details?id=" + applicationContext.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY drops the store screen from the back stack once it is left, and
                    // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own rather than on
                    // top of this one.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // no store app installed, open the store page in a browser
                        Context context1 = MainActivity.this;
                        Context applicationContext1 = context1.getApplicationContext();
                        context1.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext1.getPackageName())));
                    }
                }
            });
        }
    }

    public static final List<Banner> getBannerList(MainActivity activity) {
        return activity.list;
    }

    public static final AppPreferences getOfflineData(MainActivity activity) {
        return activity.offlineData;
    }

    public final Proxy getData() {
        return this.data;
    }

    public final void setData(Proxy data) {
        this.data = data;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public final Socket getSocket() {
        return this.socket;
    }

    public static final FloatingWindow getSimpleFloatingWindow(MainActivity activity) {
        return activity.simpleFloatingWindow;
    }

    /**
     * Routes to requestOverlayPermission, whose result returns to onActivityResult under request
     * code 5.
     */
    public static final void startOverlayPermissionRequest(MainActivity activity) {
        activity.requestOverlayPermission();
    }

    public final AdapterProxy getAdapter() {
        return this.adapter;
    }

    /**
     * Fetches banners asynchronously; Retrofit on Android delivers onResponse on the main thread,
     * so the views are touched directly here without the Handler.
     */
    private final void loadBanners() {
        ApiClient.getRetrofit().create(BannerApi.class).getBanners().enqueue(new Callback() {
            @Override
            public void onResponse(retrofit2.Call call, Response response) {
                // Only a successful response with a non-null body reveals rvAppInstall; otherwise,
                // and in onFailure, which does nothing, the list keeps the visibility the layout
                // gives it.
                if (response.isSuccessful() && !(response.body() == null)) {
                    RecyclerView rvAppInstall = (RecyclerView) MainActivity.this.findCachedView(R.id.rvAppInstall);
                    rvAppInstall.setVisibility(View.VISIBLE);
                    List banners = (List) response.body();
                    if (banners != null) {
                        // The contents are replaced, not appended to, so a repeated response shows
                        // only the latest banners.
                        MainActivity.getBannerList(MainActivity.this).clear();
                        MainActivity.getBannerList(MainActivity.this).addAll(banners);
                        MainActivity.getAdapterBanner(MainActivity.this).setList(MainActivity.getBannerList(MainActivity.this));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
            }
        });
    }

    /**
     * Sets up the proxy list with a fade-in item animation, an empty-state view shown while there
     * are no rows, and click handling on two child views per row; only ids registered with
     * addChildClickViewIds reach the child click listener.
     */
    private final void setupProxyAdapter() {
        this.adapter = new AdapterProxy();
        this.adapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn);
        // Inflated with no parent, so the view is not attached anywhere until the adapter uses it.
        View emptyView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.empty_layout_main, (ViewGroup) null);
        this.adapter.setEmptyView(emptyView);
        this.adapter.addChildClickViewIds(new int[]{R.id.buttonConnectProxyItem, R.id.imageShareProxyItem});
        this.adapter.setOnItemChildClickListener(new com.chad.library.adapter.base.listener.OnItemChildClickListener() {

            @Override
            public final void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes the adapter's list, which was set from getData().getData(), so
                // the same index picks the tapped row's link string.
                switch (view.getId()) {
                    case R.id.buttonConnectProxyItem: {
                        try {
                            // The stored string is opened as a URI with ACTION_VIEW; any
                            // exception, such as no app handling the link or no data yet, ends in
                            // the toast below.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getData().getData().get(position))));
                        } catch (Exception e) {
                            ToastUtilsKt.showToast(MainActivity.this, "خطایی رخ داده است! احتمالا تلگرام روی گوشی شما نصب نمی باشد");
                        }
                        break;
                    }
                    case R.id.imageShareProxyItem: {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        String string = getString(R.string.share_proxy);

                        Application application = getApplication();
                        // The share text is the share_proxy string, a space and this app's store
                        // link; hl=fa asks the store page for Persian.
                        i.putExtra(Intent.EXTRA_TEXT, string + " https://play.google.com/store/apps/details?id=" + application.getPackageName() + "&hl=fa");
                        startActivity(Intent.createChooser(i, getString(R.string.app_name)));
                        break;
                    }
                }
            }

        });
        // Vertical, non-reversed layout; the layout manager is set before the adapter is attached.
        RecyclerView proxyRecycler = (RecyclerView) this.findCachedView(R.id.recyclerProxyMain);
        proxyRecycler.setLayoutManager(new LinearLayoutManager(this.getApplicationContext(), RecyclerView.VERTICAL, false));
        proxyRecycler = (RecyclerView) this.findCachedView(R.id.recyclerProxyMain);
        proxyRecycler.setAdapter(this.adapter);
    }

    // Opens the server connection once and reflects its events in the UI.
    private final void connectSocket() {
        // The guard makes repeated calls reuse one socket, so the listeners are registered only
        // once; every call then reaches the connect-or-refresh step at the end.
        if (this.socket == null) {
            // IO.socket only builds the client; nothing connects until connect() further down, so
            // every listener is in place before the first event can arrive.
            this.socket = io.socket.client.IO.socket(java.net.URI.create(ApiClient.getServerUrl()));
            Socket created = this.socket;
            if (created != null) {
                // Socket.IO callbacks run off the UI thread, so every listener that touches views
                // posts a Runnable to the main-looper Handler.
                created.on("connect", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {
                        Log.i("LOG_F", "connect");

                        MainActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public final void run() {
                                TextView textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setText(MainActivity.this.getString(R.string.connected));
                                }

                                textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.status_ok));
                                }

                            }
                        });
                    }
                });
            }

            io.socket.emitter.Emitter emitter = this.socket;
            if (emitter != null) {
                emitter.on("connect_error", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {
                        // it[0] is the error value passed with the event; here it is only logged.
                        Log.i("LOG_F", "error " + it[0]);

                        MainActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public final void run() {

                                TextView textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setText(MainActivity.this.getString(R.string.error_connecting));
                                }

                                textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.status_error));
                                }

                            }
                        });
                    }
                });
            }

            emitter = this.socket;
            if (emitter != null) {
                // Uses the same error color as connect_error, so the two states differ only in
                // their text.
                emitter.on("disconnect", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {

                        MainActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public final void run() {

                                TextView textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setText(MainActivity.this.getString(R.string.disconnect));
                                }

                                textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.status_error));
                                }

                            }
                        });
                    }
                });
            }

            emitter = this.socket;
            if (emitter != null) {
                // Shows the connecting text in its own color; the text changes to connected only
                // through the "connect" listener or the already-connected branch at the end of
                // this method.
                emitter.on("reconnect", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {
                        Log.i("LOG_F", "reconnect");

                        MainActivity.this.getHandler().post(new Runnable() {
                            @Override
                            public final void run() {

                                TextView textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setText(MainActivity.this.getString(R.string.connecting));
                                }

                                textStatusConnectionMain = (TextView) MainActivity.this.findCachedView(R.id.textStatusConnectionMain);
                                if (textStatusConnectionMain != null) {
                                    textStatusConnectionMain.setTextColor(androidx.core.content.ContextCompat.getColor(MainActivity.this.getApplicationContext(), R.color.status_connecting));
                                }

                            }
                        });
                    }
                });
            }

            emitter = this.socket;
            if (emitter != null) {
                emitter.on("home", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(final Object[] it) {
                        // Runs on the socket thread: the raw payload is saved first so the next
                        // onCreate can show it before the server answers, then Gson parses it into
                        // data.
                        AppPreferences preferences = MainActivity.getOfflineData(MainActivity.this);

                        String homeData = it[0].toString();

                        preferences.setHomeData(homeData);
                        // Loaded here and captured by the posted Runnable, which plays it on the
                        // list before the new rows go in.
                        final Animation animation = AnimationUtils.loadAnimation(MainActivity.this.getApplicationContext(), R.anim.update_animation);
                        MainActivity.this.setData(new Gson().fromJson(it[0].toString(), Proxy.class));

                        // a newer version on the server asks for an update instead of showing the list
                        if (MainActivity.this.getData().getLastVersion() > Integer.parseInt(MainActivity.this.getString(R.string.version_code))) {
                            // Example: if the server sends lastVersion 12 and version_code is
                            // "11", 12 > 11, so the update dialog appears, the socket disconnects
                            // and the list is left unchanged; with lastVersion 11 the list is
                            // refreshed instead. version_code must parse as an integer, or
                            // parseInt throws.
                            MainActivity.this.getHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    String title = MainActivity.this.getResources().getString(R.string.update_message_title);
                                    String message = MainActivity.this.getResources().getString(R.string.update_message_desc);
                                    String btn = MainActivity.this.getResources().getString(R.string.update_message_ok);
                                    MainActivity.showUpdateDialog(MainActivity.this, title, message, btn);
                                    Socket current = MainActivity.this.getSocket();
                                    if (current != null) {
                                        // Disconnecting stops later "home" events from refreshing
                                        // the list behind the update prompt; onResume connects any
                                        // socket that is not connected.
                                        current.disconnect();
                                    }
                                }
                            });
                        } else {
                            MainActivity.this.getHandler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    RecyclerView proxyRecycler = (RecyclerView) MainActivity.this.findCachedView(R.id.recyclerProxyMain);
                                    if (proxyRecycler != null) {
                                        proxyRecycler.startAnimation(animation);
                                    }

                                    // data is read when the Runnable runs, not when it was posted,
                                    // so if a newer payload arrived in between, the newer one is
                                    // shown.
                                    MainActivity.this.getAdapter().setList(MainActivity.this.getData().getData());
                                }
                            });
                        }

                    }
                });
            }

            emitter = this.socket;
            if (emitter != null) {
                // Both floating payloads are only saved raw to the preferences; nothing is parsed
                // or shown here.
                emitter.on("floating1", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {
                        AppPreferences preferences = MainActivity.getOfflineData(MainActivity.this);
                        String floatingData = it[0].toString();

                        preferences.setFloating1Data(floatingData);
                    }
                });
            }

            emitter = this.socket;
            if (emitter != null) {
                emitter.on("floating2", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public final void call(Object[] it) {
                        AppPreferences preferences = MainActivity.getOfflineData(MainActivity.this);
                        String floatingData = it[0].toString();

                        preferences.setFloating2Data(floatingData);
                    }
                });
            }
        }

        // Runs on every call, including the first: a new or dropped socket is connected, while an
        // already connected one gets its status set directly, because no "connect" event will fire
        // for it. This runs on the main thread, so no Handler is needed.
        Socket current = this.socket;

        if (!current.connected()) {
            current = this.socket;
            if (current != null) {
                current.connect();
            }
        } else {
            TextView textStatusConnectionMain = (TextView) this.findCachedView(R.id.textStatusConnectionMain);
            if (textStatusConnectionMain != null) {
                textStatusConnectionMain.setText(this.getString(R.string.connected));
            }

            textStatusConnectionMain = (TextView) this.findCachedView(R.id.textStatusConnectionMain);
            if (textStatusConnectionMain != null) {
                textStatusConnectionMain.setTextColor(
                        androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.status_ok));
            }
        }

    }

    /**
     * Wires the three circle buttons; the first one shows the floating window when overlay drawing
     * is allowed, and otherwise opens the notify dialog, whose OK leads to the permission screen.
     */
    private final void setupCircleButtons() {
        this.findCachedView(R.id.ll_circle_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (ToastUtilsKt.canDrawOverlays(MainActivity.this)) {
                    MainActivity.getSimpleFloatingWindow(MainActivity.this).showFloatingWindow();
                } else {
                    MainActivity activity = MainActivity.this;
                    String title = activity.getResources().getString(R.string.floating_permission_title);
                    String desc = MainActivity.this.getResources().getString(R.string.floating_permission_message);
                    MainActivity.showNotifyDialog(activity, title, desc);
                }
            }
        });
        this.findCachedView(R.id.ll_circle_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.setType("text/plain");
                String string = MainActivity.this.getString(R.string.share_app);
                Application application = MainActivity.this.getApplication();

                // The text is the share_app string, a space, then this package's store link with
                // hl=fa.
                i.putExtra(Intent.EXTRA_TEXT, "" + string + " https://play.google.com/store/apps/details?id=" + application.getPackageName() + "&hl=fa");
                // The chooser title here is a fixed literal, while the row share button uses the
                // app_name string.
                startActivity(Intent.createChooser(i, "Proxy App"));
            }
        });
        this.findCachedView(R.id.ll_circle_star).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Context context = MainActivity.this;
                Context applicationContext = context.getApplicationContext();
                Uri uri = Uri.parse("market://details?id=" + applicationContext.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Same flags and the same store-then-web fallback as the update dialog's OK
                // button.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // no store app installed, open the store page in a browser
                    Context context1 = MainActivity.this;
                    Context applicationContext1 = context1.getApplicationContext();
                    context1.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext1.getPackageName())));
                }
            }
        });
    }

    /**
     * Creates the list and adapter that the loadBanners callback fills, and starts the request
     * last so both exist before any response arrives.
     */
    private final void setupBannerList() {
        this.adapterBanner = new AdapterBanner();
        this.list = new ArrayList<>();
        RecyclerView rvAppInstall = (RecyclerView) this.findCachedView(R.id.rvAppInstall);
        rvAppInstall.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvAppInstall = (RecyclerView) this.findCachedView(R.id.rvAppInstall);
        rvAppInstall.setAdapter(this.adapterBanner);
        this.loadBanners();
    }

    /**
     * Shows a three-step tour over the circle buttons with a 500 ms delay per step. The seen flag
     * is saved right after start(), not when the tour ends, so leaving mid-tour still marks it
     * seen and it will not show on the next launch.
     */
    private final void showIntroTour() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500L);
        MaterialShowcaseSequence queue = new MaterialShowcaseSequence(this);
        queue.setConfig(config);
        queue.addSequenceItem(this.findCachedView(R.id.ll_circle_height),
                this.getResources().getString(R.string.show_case1),
                this.getResources().getString(R.string.show_case1_ok));
        queue.addSequenceItem(this.findCachedView(R.id.ll_circle_share),
                this.getResources().getString(R.string.show_case2),
                this.getResources().getString(R.string.show_case2_ok));
        queue.addSequenceItem(this.findCachedView(R.id.ll_circle_star),
                this.getResources().getString(R.string.show_case3),
                this.getResources().getString(R.string.show_case3_ok));
        queue.start();

        this.offlineData.setIntroShowCase(true);
        // When overlay drawing is already allowed, the floating window opens together with the
        // tour.
        if (ToastUtilsKt.canDrawOverlays(this)) {
            this.simpleFloatingWindow.showFloatingWindow();
        }

    }

    private final void requestOverlayPermission() {
        // The overlay settings screen exists only from API 23 (M); on older versions nothing is
        // launched, so onActivityResult never sees code 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context applicationContext = this.getApplicationContext();
            // The package: URI opens this app's own entry instead of the full list of apps.
            Uri uri = Uri.parse("package:" + applicationContext.getPackageName());
            this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), 5);
        }
    }

    private final void setupWarningBanner() {
        LinearLayout warning;
        // isTopAlarm records that the user closed the warning; once it is true, the warning stays
        // hidden on later launches.
        if (this.offlineData.isTopAlarm()) {
            warning = (LinearLayout) this.findCachedView(R.id.llMainWarning);
            warning.setVisibility(View.GONE);
        } else {
            warning = (LinearLayout) this.findCachedView(R.id.llMainWarning);
            warning.setVisibility(View.VISIBLE);
        }

        this.findCachedView(R.id.CloseTopAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LinearLayout warning = (LinearLayout) MainActivity.this.findCachedView(R.id.llMainWarning);
                warning.setVisibility(View.GONE);
                // Saving the flag keeps the warning hidden after a restart; hiding the view alone
                // lasts only for this screen.
                MainActivity.getOfflineData(MainActivity.this).setTopAlarm(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the overlay permission screen
        if (requestCode == 5) {
            // The outcome rests on a fresh canDrawOverlays check; resultCode is not used.
            if (ToastUtilsKt.canDrawOverlays(this)) {
                this.simpleFloatingWindow.showFloatingWindow();
            } else {
                ToastUtilsKt.showToast(this, this.getResources().getString(R.string.floating_permission_diened));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        Log.e("LOG_F", "CheshmakID = " + Cheshmak.getCheshmakID(this.getApplicationContext()));
        // The preferences, floating window and Handler are created before setupProxyAdapter and
        // connectSocket, because the socket listeners and the later setup steps read them.
        this.offlineData = new AppPreferences(this);
        Context applicationContext = this.getApplicationContext();
        this.simpleFloatingWindow = new FloatingWindow(applicationContext);
        this.handler = new Handler(Looper.getMainLooper());
        this.setupProxyAdapter();
        // Socket events are posted to the main-looper Handler and run only after onCreate returns,
        // so the saved list restored below is shown first and then replaced by a live "home"
        // payload.
        this.connectSocket();
        this.setupCircleButtons();
        AppPreferences preferences = this.offlineData;

        // The tour runs until the flag is set, and showIntroTour sets that flag itself.
        if (!preferences.isIntroShowCase()) {
            this.showIntroTour();
        }

        preferences = this.offlineData;

        // show the last received list until the server sends a new one
        if (!"".equals(preferences.getHomeData())) {
            // An empty stored string means nothing has been received yet; otherwise the saved JSON
            // is parsed like a live "home" event but without the version check.
            Gson gson = new Gson();
            Proxy proxy = gson.fromJson(this.offlineData.getHomeData(), Proxy.class);
            this.data = proxy;
            this.adapter.setList(this.data.getData());
        }

        // Banners come last; their request is asynchronous and does not hold up the screen.
        this.setupWarningBanner();
        this.setupBannerList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A connected socket is left alone, while a dropped one, including one closed by the
        // update prompt, is connected again.
        if (this.socket != null) {
            Socket current = this.socket;

            if (!current.connected()) {
                current = this.socket;
                if (current != null) {
                    current.connect();
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the listeners hold this screen, so they go with its connection
        if (this.socket != null) {
            // Removing the listeners first means the disconnect below posts no status update to
            // this destroyed screen.
            this.socket.off();
            this.socket.disconnect();
        }
    }
}
