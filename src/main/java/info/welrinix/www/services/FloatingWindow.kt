/*
 * Shows a draggable overlay window with a main button that expands or collapses four action
 * buttons. Two of those buttons read stored JSON from AppPreferences and open one of its links, a
 * third opens MainActivity and the fourth removes the overlay. The window is built once in init;
 * showFloatingWindow and hideFloatingWindow then add or remove it through a cached WindowManager.
 * The attached flag keeps the add and remove calls paired. A shared touch listener drags the
 * window by changing layoutParams.x and y.
 */
package info.welrinix.www.services

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView

import com.google.gson.Gson

import info.welrinix.www.R
import info.welrinix.www.app.activity.MainActivity
import info.welrinix.www.prefs.AppPreferences
import info.welrinix.www.net.model.Proxy

import kotlin.math.roundToInt

class FloatingWindow(private val context: Context) {

    /**
     * Inflated with no parent, so the root layout params come from layoutParams when the view is
     * added, not from the XML.
     */
    private val floatView = LayoutInflater.from(context).inflate(R.layout.layout_floating_window, null)
    private var windowManager: WindowManager? = null

    /**
     * True between addView and removeView, so hideFloatingWindow never calls removeView on a view
     * that is not in the window.
     */
    private var attached = false
    /**
     * Starts true, so init replaces the fixed 160x210 dp size with WRAP_CONTENT.
     */
    private var expanded = true

    private lateinit var layoutParams: WindowManager.LayoutParams
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by the delayed close animation and cleared on the next expand, so the open animation
     * plays only after the close animation has run.
     */
    private var shouldAnimateOpen = false
    private val offlineData = AppPreferences(context)

    fun hideFloatingWindow() {
        if (attached) {
            getWindowManager()?.removeView(floatView)
            attached = false
        }
    }

    /**
     * Does nothing unless canDrawOverlays(context) returns true. Calling hideFloatingWindow first
     * means repeated calls re-add the view instead of adding it twice.
     */
    fun showFloatingWindow() {
        if (canDrawOverlays(context)) {
            hideFloatingWindow()
            attached = true
            getWindowManager()?.addView(floatView, layoutParams)
        }
    }

    /**
     * An empty string does nothing. Exceptions from bad JSON, a non-integer version_code string or
     * an empty data list are not caught here; the two calling click listeners catch them and show
     * a toast.
     */
    private fun launchProxy(data: String) {
        if (data != "") {
            val proxy = Gson().fromJson(data, Proxy::class.java)
            // An outdated app is sent to the store instead of opening a proxy link
            if (proxy.lastVersion > context.getString(R.string.version_code).toInt()) {
                Toast.makeText(context, "نرم افزار خود را باید به آخرین نسخه ارتقا دهید",
                        Toast.LENGTH_SHORT).show()
                context.startActivity(
                        Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                        )
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } else {
                // Picks one link at random, e.g. with three entries the index is 0, 1 or 2. On an
                // empty list the range is empty and random() throws.
                val index = (0 until proxy.data.size).random()
                val s = proxy.data[index]
                context.startActivity(
                        Intent(Intent.ACTION_VIEW,
                                android.net.Uri.parse(s)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }

        }
    }

    /**
     * The service is looked up once and reused by every add, update and remove call.
     */
    private fun getWindowManager(): WindowManager? {
        if (windowManager == null) {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }
        return windowManager
    }

    private var lastTouchX: Int = 0
    private var lastTouchY: Int = 0
    private var touchStartX: Int = 0
    private var touchStartY: Int = 0
    private var touchConsumed = false

    private val touchListener = object : View.OnTouchListener {

        override fun onTouch(view: View, event: MotionEvent): Boolean {

            // Computed from the previous event's position, before the MOVE branch updates it, so
            // the 5 px threshold lags one event. Example: DOWN at (100,100), MOVE to 103 gives dx
            // 0, MOVE to 108 gives dx 3, and MOVE to 112 gives dx 8, so only the last 4 px move
            // the window.
            val dx = lastTouchX - touchStartX
            val dy = lastTouchY - touchStartY
            // UP and CANCEL are not handled, so the return value at release is whatever the last
            // MOVE left in touchConsumed.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.rawX.toInt()
                    lastTouchY = event.rawY.toInt()
                    touchStartX = lastTouchX
                    touchStartY = lastTouchY
                    touchConsumed = false
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX.toInt() - lastTouchX
                    val deltaY = event.rawY.toInt() - lastTouchY
                    lastTouchX = event.rawX.toInt()
                    lastTouchY = event.rawY.toInt()
                    // Small movements or multi-touch do not drag the window
                    if ((Math.abs(dx) < 5 && Math.abs(dy) < 5) || event.pointerCount != 1) {
                        touchConsumed = false
                    } else {

                        // The offsets are relative to the CENTER gravity set in init, so (0,0) is
                        // the middle of the screen.
                        layoutParams.x += deltaX
                        layoutParams.y += deltaY
                        touchConsumed = true
                        getWindowManager()?.updateViewLayout(floatView, layoutParams)
                    }
                }
            }


            // A move that drags the window consumes the touch, so the main button's click does not
            // fire at the release after it. Each new touch starts unconsumed.
            return touchConsumed
        }

    }

    init {
        val gestureDetector = GestureDetector(context, TapGestureListener())
        // The same listener is also set on the root view, so dragging works from the main button
        // and from the empty area around it.
        floatView.findViewById<View>(R.id.floatingWindows_main).setOnTouchListener(touchListener)
        val openAnim = AnimationUtils.loadAnimation(floatView.context, R.anim.floating_open)
        val closeAnim = AnimationUtils.loadAnimation(floatView.context, R.anim.floating_close)
        // Each click flips expanded. Expanding turns the icon back to 0 degrees and shows the four
        // buttons. Collapsing turns it 135 degrees and hides them.
        floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_main).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!expanded) {
                    if (shouldAnimateOpen) {
                        floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_main).startAnimation(openAnim)
                        shouldAnimateOpen = false
                    }


                    val animator = floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_main).animate()
                    animator.rotation(0F)
                    animator.start()
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_1).setVisibility(View.VISIBLE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_2).setVisibility(View.VISIBLE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_3).setVisibility(View.VISIBLE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_4).setVisibility(View.VISIBLE)
                    expanded = true


                } else {
                    // Runs the close animation if the menu is still collapsed after the delay
                    mainHandler.postDelayed(object : Runnable {
                        override fun run() {
                            if (!expanded) {

                                floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_main).startAnimation(closeAnim)
                                shouldAnimateOpen = true

                            }
                        }

                    }, 2000)


                    val animator = floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_main).animate()
                    animator.rotation(135F)
                    animator.start()
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_1).setVisibility(View.GONE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_2).setVisibility(View.GONE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_3).setVisibility(View.GONE)
                    floatView.findViewById<AppCompatImageView>(R.id.floatingWindows_4).setVisibility(View.GONE)
                    expanded = false
                }
            }
        })

        floatView.findViewById<AppCompatImageView>(
                R.id.floatingWindows_1
        ).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {

                        try {
                            // floating1Data and floating2Data differ only in which stored JSON is
                            // passed to launchProxy.
                            launchProxy(offlineData.floating1Data)
                        } catch (e: Exception) {

                            Toast.makeText(floatView.context, "خطایی رخ داده است! احتمالا تلگرام روی گوشی شما نصب نمی باشد", Toast.LENGTH_LONG).show()
                        }
                    }
                }
        )


        floatView.findViewById<AppCompatImageView>(
                R.id.floatingWindows_2
        ).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {

                        try {
                            launchProxy(offlineData.floating2Data)
                        } catch (e: Exception) {

                            Toast.makeText(floatView.context, "خطایی رخ داده است! احتمالا تلگرام روی گوشی شما نصب نمی باشد", Toast.LENGTH_LONG).show()
                        }
                    }
                }
        )

        floatView.findViewById<AppCompatImageView>(
                R.id.floatingWindows_3).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // NEW_TASK is needed because the context may not be an Activity.
                        // CLEAR_TASK replaces any existing task of the app with a fresh
                        // MainActivity.
                        floatView.context.startActivity(Intent(floatView.context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))

                    }
                }
        )

        floatView.findViewById<AppCompatImageView>(
                R.id.floatingWindows_4
        ).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // This removes only the overlay; showFloatingWindow can add it again
                        // later.
                        hideFloatingWindow()

                    }
                }
        )
        floatView.setOnTouchListener(touchListener)

        val metrics = context.resources.displayMetrics
        val density = metrics.density


        layoutParams = WindowManager.LayoutParams()


        layoutParams.format = PixelFormat.TRANSLUCENT

        // The window does not take input focus, so key events keep going to the app behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from Android O onward; older
        // versions use TYPE_TOAST.
        layoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_TOAST
        layoutParams.gravity = Gravity.CENTER
        // On a density of 2.0, this fixed size would be 320x420 px. With expanded true at
        // construction, the next lines always replace it.
        layoutParams.width = (160 * density).roundToInt()
        layoutParams.height = (210 * density).roundToInt()
        if (expanded) {

            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        }


    }

    /**
     * Reports every single tap-up as handled.
     */
    private class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            return true
        }
    }
}
