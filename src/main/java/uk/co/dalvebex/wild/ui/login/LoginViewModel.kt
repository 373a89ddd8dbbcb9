/*
 * Drives a two-step phone-number sign-in with Firebase Auth and exposes its state to data-bound
 * views as LiveData. sendVerificationCode checks the number in phoneNumber and starts
 * verification. authCallbacks either signs in directly from an automatically obtained credential
 * or, through onCodeSent, stores the verification id and emits the VerificationCode step.
 * verifyCode only acts after onCodeSent has run: it signs in with the typed code, then reads the
 * user's gender fields from the Realtime Database to choose the next destination. The loading flag
 * is false while a request is pending and true otherwise.
 */
package uk.co.dalvebex.wild.ui.login

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View
import androidx.databinding.BindingAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.FirebaseDatabase
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberFormat
import io.michaelrocks.libphonenumber.android.Phonenumber
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.co.dalvebex.wild.MyApp
import uk.co.dalvebex.wild.R
import uk.co.dalvebex.wild.SingleEventLiveData
import uk.co.dalvebex.wild.ToastUtils
import uk.co.dalvebex.wild.UserProperties
import uk.co.dalvebex.wild.Messaging.awaitValue
import uk.co.dalvebex.wild.ui.Destination

class LoginViewModel : ViewModel(), CoroutineScope {

    /**
     * Backs the CoroutineScope implementation, so launch inside verifyCode runs on
     * Dispatchers.Default in a scope separate from the ViewModel's own.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    val phoneNumberError = SingleEventLiveData<String>()

    /**
     * Each event carries the view model that emitted it; the first one, PhoneNumber, is posted
     * from init.
     */
    val stepEvent = SingleEventLiveData<Pair<LoginViewModel?, LoginStep>>()

    /**
     * Receives Main after signInWithCredential succeeds, or Main or MyGenderPref after verifyCode,
     * depending on the stored profile fields.
     */
    val navigationEvent = SingleEventLiveData<Pair<LoginViewModel?, Destination>>()

    /**
     * Holds the raw text while typing, from onPhoneTextChanged, and is overwritten with the E.164
     * form once sendVerificationCode accepts it.
     */
    val phoneNumber = MutableLiveData<String>()

    val verificationCode = MutableLiveData<String>()

    /**
     * Set by onCodeSent; verifyCode needs it non-null to build a credential.
     */
    val verificationIdState = MutableLiveData<String>()

    val currentUser = MutableLiveData<FirebaseUser?>()

    var tag = "LoginViewModel"

    /**
     * Resolved once at construction from the application context, so later locale changes do not
     * update it.
     */
    val invalidNumberHint: String = MyApp.appContext.getString(R.string.InvalidNumberHint)

    val phoneInputError = MutableLiveData<String>()

    val verificationCodeError = MutableLiveData<String?>()

    val loading = MutableLiveData<Boolean>()

    companion object {

        // Set in init to the most recently constructed view model; getInstance supplies the
        // view-model half of most event pairs.
        private var instance: LoginViewModel?= null

        fun getInstance(): LoginViewModel? = instance

        private fun signInFromCallback(
            loginViewModel: LoginViewModel,
            credential: PhoneAuthCredential?
        ) {
            loginViewModel.signInWithCredential(credential)
        }

        // Binding adapter for the error attribute: it clears any current error before applying the
        // new value, and null leaves the field without an error.
        @BindingAdapter("error")
        @JvmStatic fun showLayoutError(view: TextInputLayout, error: String?) {
            view.error = null
            view.error = error
        }
    }

    /**
     * Marks the screen idle, registers this object as the shared instance and queues the first
     * step; postValue delivers it later on the main thread.
     */
    init {
        loading.value = true
        instance = this
        stepEvent.postValue(Pair(this, LoginStep.PhoneNumber))
    }

    var analytics : FirebaseAnalytics = FirebaseAnalytics.getInstance(MyApp.appContext)

    /**
     * Every callback here writes LiveData with setValue, which LiveData only allows on the main
     * thread.
     */
    var authCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        // Called when Firebase obtains a credential without the user typing a code; errors are
        // cleared and sign-in proceeds directly.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            verificationCodeError.value = null
            phoneInputError.value = null
            loading.value = true
            Log.d(tag, "onVerificationCompleted:$credential")
            signInFromCallback(this@LoginViewModel,credential)
        }

        // A malformed number sets the invalid-number hint and phoneNumberError; throttling and any
        // other failure put the same text under both input fields.
        override fun onVerificationFailed(e: FirebaseException) {
            Log.w(tag, "onVerificationFailed", e)

            if (e is FirebaseAuthInvalidCredentialsException) {
                phoneInputError.value = invalidNumberHint
                phoneNumberError.value = "Invalid number!"
            } else if (e is FirebaseTooManyRequestsException) {
                verificationCodeError.value = "Too many failed attempts!"
                phoneInputError.value = "Too many failed attempts!"
            } else {
                verificationCodeError.value = "Verification failed!"
                phoneInputError.value = "Verification failed!"
            }
            loading.value = true
        }

        // Stores the id that verifyCode pairs with the typed code, then switches the screen to the
        // code step.
        override fun onCodeSent(
            verificationId: String,
            token: PhoneAuthProvider.ForceResendingToken) {

            Log.d(tag, "onCodeSent:$verificationId")

            verificationIdState.value = verificationId
            storeResendToken(token)
            phoneInputError.value = null
            verificationCodeError.value = null
            loading.value = true
            stepEvent.value = Pair(
                getInstance(),
                LoginStep.VerificationCode)
        }
    }

    /**
     * Used for automatically obtained credentials. A null credential throws at the !! before any
     * request is made. The listener is added without an executor, so it runs on the main thread
     * and setValue is allowed.
     */
    private fun signInWithCredential(credential: PhoneAuthCredential?) {
        FirebaseAuth.getInstance().signInWithCredential(credential!!).addOnCompleteListener { task ->
            if (task!!.isSuccessful) {
                verificationCodeError.value = null
                phoneInputError.value = null

                Log.d(tag, "signInWithCredential:success")

                // When the result has no user, the user already signed in on FirebaseAuth is used
                // instead.
                val user = task.result!!.user
                if (user != null) {
                    currentUser.value = user
                    FirebaseAuth.getInstance().updateCurrentUser(user)
                } else {
                    currentUser.value = FirebaseAuth.getInstance().currentUser
                }

                // Always goes to Main, without the profile check that verifyCode performs.
                navigationEvent.postValue(Pair(getInstance(),Destination.Main))
            } else {
                Log.w(tag, "signInWithCredential:failure", task.exception)
                if (task.exception is FirebaseAuthInvalidCredentialsException) {
                    verificationCodeError.value = "Wrong verification code!"
                } else {
                    verificationCodeError.value = "Something went wrong! ${task.exception?.message}"
                }
            }
            loading.value = true
        }
    }

    fun storeResendToken(token: PhoneAuthProvider.ForceResendingToken) {
        //Nothing
    }

    fun sendVerificationCode(view: View) {
        // On the valid path loading stays false until one of the authCallbacks methods sets it
        // back to true.
        loading.value = false
        phoneInputError.value = null
        val phoneNumberCheckResult = checkPhoneNumber()
        if (!phoneNumberCheckResult.valid) {
            phoneInputError.value = invalidNumberHint
            phoneNumberError.postValue(MyApp.appContext.getString(R.string.InvalidNumber))
            val params = Bundle()
            // Records the formatted number, the raw text when formatting fell back to it, or an
            // empty string when there was no text.
            params.putString("number",phoneNumberCheckResult.formattedNumber)
            analytics.logEvent("LoginViewModel_InvalidNumberEntered",params)
            loading.value = true
            return
        }
        phoneNumber.value = phoneNumberCheckResult.formattedNumber
        analytics.logEvent("LoginViewModel_ValidNumberEntered",null)
        // Requests an SMS code with a 60-second timeout. ImmediateExecutor runs each callback on
        // the thread that invokes the executor, with no hand-off.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumberCheckResult.formattedNumber,
            60,
            TimeUnit.SECONDS,
            ImmediateExecutor,
            authCallbacks)
    }

    /**
     * Runs each runnable synchronously on the calling thread.
     */
    private object ImmediateExecutor : Executor {
        override fun execute(r: Runnable) {
            r.run()
        }
    }

    fun verifyCode(view: View) {
        loading.value = false

        verificationCodeError.value = null

        val code = verificationCode.value

        val verificationId = verificationIdState.value

        // Without a verification id nothing is sent; only loading is reset.
        if (verificationId != null) {
            // The code is null only if no text change has been reported, because
            // onVerifyCodeTextChanged always posts a string.
            if (code == null) {
                verificationCodeError.value = "Enter a verification code!"
                ToastUtils.showShortToastFromView(view, "Enter a validation code!")
                loading.value = true
                return
            }
            val credential = PhoneAuthProvider.getCredential(verificationId, code)

            // ImmediateExecutorVerify runs the listener on whichever thread dispatches completion.
            // For that reason every LiveData write inside uses postValue, and the polling loop
            // below blocks that thread.
            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(ImmediateExecutorVerify,
                                        OnCompleteListener<AuthResult> { task ->

                if (task.isSuccessful) {
                    Log.d(tag, "signInWithCredential:success")
                    analytics.logEvent("LoginViewModel_ValidVerifyCodeEntered",null)
                    // Poll until the signed-in user becomes available
                    var user: FirebaseUser?
                    while (true) {
                        // Each pass rereads the same result and sleeps 200 ms while it has no
                        // user; an interrupt is printed and the loop continues.
                        user = task.getResult()!!.user
                        if (user != null) {
                            break
                        }
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    currentUser.postValue(user)
                    // user is non-null here because the loop exits only on a non-null value.
                    FirebaseAuth.getInstance().updateCurrentUser(user!!)

                    // Runs in this view model's scope on Dispatchers.Default. The profile reads do
                    // not block the completion listener; the result is posted to the main thread.
                    launch {
                        // Both reads use the id from UserProperties.GetUserID under users; a
                        // missing child yields a null value.
                        val gender = FirebaseDatabase.getInstance().reference
                            .child("users")
                            .child(UserProperties.GetUserID())
                            .child("gender").awaitValue().value
                        val genderSeeking =
                            FirebaseDatabase.getInstance().reference
                                .child("users")
                                .child(UserProperties.GetUserID())
                                .child("genderSeeking").awaitValue().value

                        // If either field is absent the user goes to MyGenderPref; only when both
                        // are present does navigation go to Main.
                        if (gender == null || genderSeeking == null) {
                            navigationEvent.postValue(Pair(getInstance(),
                                Destination.MyGenderPref))
                        } else {
                            navigationEvent.postValue(Pair(getInstance(),
                                Destination.Main))
                        }
                    }
                } else {
                    Log.w(tag, "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        verificationCodeError.postValue(MyApp.appContext.getString(R.string.InvalidVerificationCode))
                        analytics.logEvent("FirebaseAuthInvalidCredentialsException",null)
                    } else {
                        // A null exception message becomes the text "null" through the nullable
                        // toString.
                        verificationCodeError.postValue(task.exception?.message.toString())
                    }
                }
                // Runs on both branches before the launched profile read finishes, so loading
                // turns true while navigation may still be pending.
                loading.postValue(true)
            })
        } else {
            loading.value = true
        }
    }

    /**
     * The same synchronous executor as ImmediateExecutor, used for the code sign-in listener.
     */
    private object ImmediateExecutorVerify : Executor {
        override fun execute(r: Runnable) {
            r.run()
        }
    }

    /**
     * Returns number unchanged when countryCode is empty or parsing fails, and the E.164 form
     * otherwise. Example: "01632 960000" with "gb" is parsed against region GB and becomes
     * "+441632960000". Parsing does not check that the number is valid for the region.
     */
    fun formatNumber(number: String?, countryCode: String) : String? {
        var formattedNumber = number
        if (!TextUtils.isEmpty(countryCode)) {
            try {
                // A new PhoneNumberUtil is created on every call.
                val phoneUtil = PhoneNumberUtil.createInstance(MyApp.appContext)
                val phoneNumber: Phonenumber.PhoneNumber = phoneUtil.parse(number, countryCode.uppercase())
                formattedNumber = phoneUtil.format(phoneNumber, PhoneNumberFormat.E164)
            } catch (e: NumberParseException) {
                Log.e(tag, "Caught: ${e.message}", e)
            }
        }
        return formattedNumber
    }

    /**
     * Runs whenever focus is gained or lost and revalidates the current text.
     */
    fun onPhoneFocusChanged(view: View, hasFocus: Boolean) {
        if (checkPhoneNumber().valid) {
            phoneInputError.value = null
        } else {
            phoneInputError.value = invalidNumberHint
        }
    }

    fun onPhoneTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        Log.d(tag,"onTextChanged $s")
        // postValue delivers later, so a read of phoneNumber in the same main-thread pass still
        // sees the previous text.
        phoneNumber.postValue(""+s)
        phoneInputError.value = null
    }

    fun onVerifyCodeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        Log.d(tag,"VerifyCodeChanged $s")
        // Like onPhoneTextChanged, the new code arrives asynchronously while the error clears at
        // once.
        verificationCode.postValue(""+s)
        verificationCodeError.value = null
    }

    /**
     * formattedNumber is an empty string rather than null when formatNumber returns null.
     */
    data class PhoneNumberCheckResult(
        val valid: Boolean,
        val formattedNumber: String
    )

    /**
     * Uses the SIM's country ISO as the parse region. valid only means the result is non-empty,
     * which also holds for raw text returned when that country is empty or parsing fails.
     */
    fun checkPhoneNumber() : PhoneNumberCheckResult {
        val manager = MyApp.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val countryIso = manager.simCountryIso
        val formattedNumber = formatNumber(phoneNumber.value, countryIso)
        val isValid = formattedNumber?.isNotEmpty() ?: false
        return PhoneNumberCheckResult(
            valid = isValid,
            formattedNumber = formattedNumber ?: ""
        )
    }

}
