/*
 * Drives the phone confirmation code screen. It shows the screen, requests a code, and checks a
 * code when one arrives, either as four characters typed by the user or as a token pushed through
 * socketAuthSubject. setArguments must run before the view first attaches, because
 * onFirstViewAttach and every request read phone with !!. The SMS, Call and WhatsAppSms types send
 * a code and then run a resend countdown. Other types fetch a messenger code and open its link
 * after a one-second delay held by the shared main-thread handler.
 */
package ru.obterel.android.presenter

import views.SmsCodeView
import auth.CheckCodeUseCase
import auth.GetAuthSocketUseCase
import auth.SendSmsCodeUseCase
import auth.SocketAuthSubject
import models.SendSmsCodeResult
import model.User
import errors.RetryException
import authmethods.MessengerCode
import auth.AuthType
import android.os.Handler
import android.os.Looper
import usecase.UseCaseCallback
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import schedulers.MainThreadSchedulers
import moxy.InjectViewState
import ru.obterel.android.data.cache.AppCache
import analytics.AnalyticsUtility
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@InjectViewState
class SmsCodePresenter @Inject constructor(
    private val appCache: AppCache,
    private val checkCodeUseCase: CheckCodeUseCase,
    private val socketAuthSubject: SocketAuthSubject,
    private val sendSmsCodeUseCase: SendSmsCodeUseCase,
    private val getAuthSocketUseCase: GetAuthSocketUseCase,
    private val analyticsUtility: AnalyticsUtility
) : BasePresenter<SmsCodeView>() {

    private var phone: String? = null
    private var fromCart = false
    private var enteredCode: String? = null
    /**
     * Holds the delayed showMessengerCode post made in requestSocketCode, so that a socket token
     * can later cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays SMS until setArguments changes it. Both resendCode and showMessengerCode branch on
     * this value.
     */
    private var type = AuthType.SMS

    fun setArguments(phone: String?, fromCart: Boolean, type: AuthType) {
        this.fromCart = fromCart
        this.type = type
        this.phone = phone
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        viewState.showCodeScreen(phone!!, type)
        // Each token pushed by the subject is checked as a generated token with no typed code.
        // Errors and completion from the subject are ignored.
        socketAuthSubject.subscribe(object : Observer<String> {
            override fun onSubscribe(d: Disposable) {
                // Adding the disposable to the compositeDisposable from BasePresenter lets this
                // subscription be released along with the countdown timers.
                compositeDisposable.add(d)
            }

            override fun onNext(token: String) {
                // Clears every queued callback on this handler, including a pending messenger-link
                // post, so the link is not opened once a token is already being checked.
                handler.removeCallbacksAndMessages(null)
                checkCode(phone!!, null, token)
            }

            override fun onError(e: Throwable) {
            }

            override fun onComplete() {
            }
        })

        // A cached token makes the view report sendResult(true, type) at once. There is no return
        // here, so a code is still requested below.
        if (!appCache.getToken().isNullOrEmpty()) {
            viewState.sendResult(true, type)
        }

        resendCode()
    }

    fun onCodeEntered(code: String) {
        // The code is stored on every change, but a check runs only at exactly four characters.
        // For example, "123" is only stored, while "1234" clears the input and is checked.
        enteredCode = code
        if (code.length == 4) {
            viewState.clearCodeInput()
            checkCode(phone!!, code, null)
        }
    }

    /**
     * At the shown call sites exactly one of code and generatedToken is non-null. Success resets
     * the input and reports sendResult(false, type). Failure only switches on the error state,
     * which leaves the screen open for another try.
     */
    private fun checkCode(phone: String, code: String?, generatedToken: String?) {
        viewState.showProgress(true)
        checkCodeUseCase.execute(
            object : UseCaseCallback<User> {

                override fun onSuccess(user: User) {
                    viewState.resetCodeInput()
                    viewState.showProgress(false)
                    viewState.sendResult(false, type)
                }

                override fun onError(e: Throwable) {
                    viewState.showProgress(false)
                    viewState.setErrorState(true)
                }

            },
            CheckCodeUseCase.Params(phone, code, generatedToken)
        )
    }

    /**
     * Public so the view can ask for a new code; the first call comes from onFirstViewAttach.
     */
    fun resendCode() {
        when (type) {
            AuthType.SMS,
            AuthType.Call,
            AuthType.WhatsAppSms -> resendSmsCode()
            else -> requestSocketCode()
        }
    }

    private fun requestSocketCode() {
        viewState.showProgress(true)
        getAuthSocketUseCase.execute(
            object : UseCaseCallback<MessengerCode> {
                override fun onSuccess(messengerCode: MessengerCode) {
                    // Progress stays visible until the post runs one second later. A socket token
                    // arriving before then cancels it through handler.
                    handler.postDelayed({ showMessengerCode(messengerCode) }, 1000L)
                }

                override fun onError(e: Throwable) {
                    viewState.showError(e)
                    viewState.showProgress(false)
                }

            },
            GetAuthSocketUseCase.Params(phone!!, type)
        )
    }

    private fun sendSmsCode() {
        viewState.showProgress(true)
        sendSmsCodeUseCase.execute(
            object : UseCaseCallback<SendSmsCodeResult> {
                override fun onSuccess(result: SendSmsCodeResult) {
                    viewState.showProgress(false)
                    // The server's retrySeconds sets how long the resend timer runs.
                    startCountdown(result.retrySeconds())
                }

                override fun onError(e: Throwable) {
                    // A RetryException still starts the countdown from its retrySeconds, with null
                    // treated as 0, which shows 0 immediately. Any other error is shown to the
                    // user.
                    if (e is RetryException) {
                        startCountdown(e.retrySeconds()?.toLong() ?: 0L)
                    } else {
                        viewState.showError(e)
                    }
                    viewState.showProgress(false)
                }

            },
            SendSmsCodeUseCase.Params(phone!!, type)
        )
    }

    private fun resendSmsCode() {
        sendSmsCode()
    }

    fun showMessengerCode(messengerCode: MessengerCode) {
        viewState.showProgress(false)
        // Only WhatsApp and Telegram open a link, passing both the app link and the web link.
        // Other types only hide progress.
        when (type) {
            AuthType.WhatsApp -> {
                viewState.openUrl(messengerCode.whatsAppLink(), messengerCode.whatsAppWebLink())
            }

            AuthType.Telegram -> {
                viewState.openUrl(messengerCode.telegramLink(), messengerCode.telegramWebLink())
            }

            else -> {
            }
        }
    }

    /**
     * Values of zero or below show 0 at once and start no timer. Otherwise interval emits 0, 1, 2
     * at one-second steps, take stops it after retrySeconds values, and CountdownMapper turns each
     * into the seconds left. For example, 3 gives 2, 1, 0 at 1s, 2s and 3s, so the first update
     * lands after a second and never shows 3.
     */
    private fun startCountdown(retrySeconds: Long) {
        if (retrySeconds <= 0L) {
            viewState.updateRepeatTimer(0, type)
            return
        }
        val observable = Observable.interval(1L, TimeUnit.SECONDS)
            .take(retrySeconds)
            .map(CountdownMapper(retrySeconds))
            .observeOn(MainThreadSchedulers.mainThread())

        compositeDisposable.add(observable.subscribe { seconds -> viewState.updateRepeatTimer(seconds.toInt(), type) })
    }
}
