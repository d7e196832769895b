/*
 * Shows the user's saved cards in a list and passes card taps, deletions, save clicks and back
 * navigation to a Moxy presenter, which drives the screen through the SavedCardsView callbacks. In
 * onCreate a Dagger component is built from the application and activity components and injects
 * the router, navigator holder and presenter before super runs. Moxy gets that same presenter
 * through providePresenter. onViewCreated builds an empty adapter and wires the listeners. The
 * presenter then fills the list with showCards and toggles the progress indicator and the save
 * button.
 */
package ru.obterel.android.view.fragment

import navigation.NavigatorHolder
import navigation.Router
import dev.chrisbanes.insetter.applyInsetter
import adapters.CardsAdapter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import base.viewBinding
import components.DaggerSavedCardsComponent
import components.SavedCardsComponent
import di.HasComponent
import model.User
import modules.SavedCardsModule
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentSavedCardsBinding
import ru.obterel.android.presenter.SavedCardsPresenter
import views.SavedCardsView
import javax.inject.Inject

class SavedCardsFragment : BaseFragment(), SavedCardsView, HasComponent<SavedCardsComponent> {
    companion object {
        /**
         * Takes the fragment explicitly because companion functions have no instance; the click
         * goes through goBack, so it leaves via router.exit.
         */
        private fun onToolbarClick(self: SavedCardsFragment, view: View){
            self.goBack()
        }

        /**
         * Forwards the save click to the presenter without passing any card data.
         */
        private fun onSaveClick(self: SavedCardsFragment, view : View){
            self.presenter.onSaveClick()
        }
    }

    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    private lateinit var adapter: CardsAdapter
    private lateinit var layoutManager: LinearLayoutManager
    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    @Inject
    @InjectPresenter
    lateinit var presenter: SavedCardsPresenter
    /**
     * Bound to the fragment's view, so it should be read only between onViewCreated and view
     * destruction.
     */
    private val binding : FragmentSavedCardsBinding by viewBinding(FragmentSavedCardsBinding::bind)
    /**
     * Stays null until initComponent runs in onCreate.
     */
    private var component: SavedCardsComponent? = null
    private fun initComponent() {
        component = DaggerSavedCardsComponent.builder()
            .appComponent(
                applicationComponent
            )
            .activityComponent(
                activityComponent
            )
            .savedCardsModule(
                SavedCardsModule(this)
            )
            .build()
            .also {
                // Fills the @Inject fields (router, holder, presenter) on this fragment.
                it.inject(this)
            }
    }

    override val layoutId: Int
        get() = R.layout.fragment_saved_cards

    /**
     * Changes the enabled flag and the background together so the button's look matches whether it
     * can be clicked.
     */
    override fun setSaveEnabled(isActive : Boolean){
        if (isActive){
            binding.save.isEnabled = true
            binding.save.setBackgroundResource(R.drawable.bg_button_enabled)
        }else{
            binding.save.isEnabled = false
            binding.save.setBackgroundResource(R.drawable.bg_button_disabled)
        }
    }

    override fun goBack() {
        router.exit()
    }

    override fun applyWindowInsets() {
        super.applyWindowInsets()
        // Apply system bar insets: navigation bars for the button and the list, status bar for the toolbar
        with(binding){
            save.applyInsetter { type(false, true) { padding() } }
            savedCardsRecyclerView.applyInsetter { type(false, true) { padding() } }
            toolbarTitle.applyInsetter { type(false, false, true) { padding() } }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden progress bar takes no layout space.
     */
    override fun showProgress(value : Boolean){
        if (value){
            binding.progress.progressBar.visibility = View.VISIBLE
        }else{
            binding.progress.progressBar.visibility = View.GONE
        }
    }

    override fun getComponent(): SavedCardsComponent {
        // Throws a NullPointerException if called before onCreate has built the component.
        return component!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the injected presenter exists by the time providePresenter
        // is asked for it during creation.
        initComponent()
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        with(binding){
            // this@SavedCardsFragment is needed because inside with(binding) plain this refers to
            // the binding.
            toolbarTitle.setOnClickListener { onToolbarClick(this@SavedCardsFragment, it) }
            val callback = object: CardsAdapter
            .Listener {
                override fun onCardClick(
                    model : User.Card) {
                    presenter.onCardClick(model)
                }

                override fun onCardDelete(model : User.Card) {
                    presenter.onCardDelete(model)
                }

            }

            // Starts with no cards; rows appear only after the presenter calls showCards.
            adapter = CardsAdapter(emptyList(), callback)
            layoutManager = LinearLayoutManager(requireContext())

            recyclerView = savedCardsRecyclerView
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager
            save.setOnClickListener { onSaveClick(this@SavedCardsFragment, it) }
        }

    }

    override fun showCards(cards: MutableList<User.Card>) {
        adapter.updateCards(cards)
        cards.isEmpty()
    }

    @ProvidePresenter
    fun providePresenter(): SavedCardsPresenter {
        // Hands Moxy the Dagger-injected instance, so Moxy does not build its own presenter.
        return presenter
    }
}
