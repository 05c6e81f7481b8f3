/*
 * Shows a splash screen that fades the title and subtitle in, then opens SignInActivity and
 * finishes itself. The animator is kept in a field so onDestroy can detach its listener and cancel
 * it.
 */
package com.dorvitra.nfctool.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.dorvitra.nfctool.R

class SplashScreenActivity : AppCompatActivity() {
    private var mTitle : View? = null
    private var mSubTitle : View? = null
    private var mAnimator : ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        actionBar?.hide()
        setContentView(R.layout.activity_splashscreen)
        mTitle = findViewById(R.id.mTitle)
        mSubTitle = findViewById(R.id.mSubTitle)

        // Each frame applies the animated fraction, from 0 to 1, as the alpha of both views.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener { animation ->
            mTitle?.alpha = animation?.animatedValue as Float
            mSubTitle?.alpha = animation?.animatedValue as Float
        }
        animator.duration = 3000
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                startActivity(Intent(this@SplashScreenActivity, SignInActivity::class.java))
                finish()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })

        // With the 1000 ms delay and the 3000 ms duration, SignInActivity opens about 4000 ms
        // after onCreate.
        animator.startDelay = 1000
        animator.start()
        mAnimator = animator
    }

    // A splash that is destroyed before the fade ends, on rotation or Back, opens nothing.
    override fun onDestroy() {
        // Listeners are removed before cancel because cancelling also calls onAnimationEnd, which
        // would otherwise still start SignInActivity.
        mAnimator?.removeAllListeners()
        mAnimator?.cancel()
        super.onDestroy()
    }

}
