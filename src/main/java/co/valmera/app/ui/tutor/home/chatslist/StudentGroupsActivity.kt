/*
 * Screen that hosts a chats list fragment, built with newInstance(true, 2), under a toolbar with
 * an up arrow. The fragment reports the chosen participant back through ChatsListListener, and
 * this activity then opens the chat window for it.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import databinding.ActivityStudentGroupsBinding

class StudentGroupsActivity : BaseActivity(),
    ChatsListFragment.ChatsListListener {

    /**
     * This screen hides the bottom navigation.
     */
    public override fun isBottomNavVisible(): Boolean = false

    lateinit var binding: ActivityStudentGroupsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityStudentGroupsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()

        // The fragment is placed in frameLayout only after setContentView has put that container
        // on screen.
        supportFragmentManager.beginTransaction()
            .add(R.id.frameLayout, ChatsListFragment.newInstance(true, 2))
            .commit()
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar?.let {
            it.setTitle(getString(R.string.title_student_groups))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow acts as a back press.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onChatSelected(participant: DbParticipant) {
        // The participant is put under "Participant_Parcel", the key this code uses for the chat
        // window's extra.
        startActivity(Intent(this, ChatWindowActivity::class.java).putExtra("Participant_Parcel", participant))
    }

}
