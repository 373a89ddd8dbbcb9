/*
 * Base fragment that gives subclasses a coroutine scope and the MainViewModel shared by the host
 * activity. The view model is fetched in onCreateView, so mViewModel is only usable from then on.
 * This class returns no view, so subclasses build their own views. The scope lives until onDestroy
 * cancels it.
 */
package uk.co.dalvebex.wild.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

import uk.co.dalvebex.wild.ui.login.MainViewModel

abstract class CoroutineFragment : Fragment(), CoroutineScope {
    protected lateinit var mViewModel: MainViewModel
    /**
     * Dispatchers.Default runs launched coroutines on background threads, so any view updates
     * inside them have to move to the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Coroutines launched from subclasses run in the scope built above, which is cancelled when the
     * fragment is destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoping the provider to the activity gives every fragment of that activity the same
        // MainViewModel instance. The !! throws if the fragment is not attached.
        mViewModel = ViewModelProviders.of(activity!!)[MainViewModel::class.java]
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled in onDestroy, not onDestroyView, so coroutines outlive a view
        // teardown and stop only when the fragment itself is destroyed.
        scope.cancel()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
