package co.valmera.app.batch.homework

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.AppDriver
import co.valmera.app.R
import co.valmera.app.drawer.DrawerKit
import co.valmera.app.login.LoginKit.app
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** Shared set-up of the tutor homework tests: the signed-in tutor, a homework's screen, its student rows. */
internal object TutorHomeworkKit {

    fun signInTutor() = DrawerKit.signIn(DrawerKit.TUTOR)

    /** The homework screen as the batch's homework list opens it, with its first page of students shown. */
    fun openHomework(id: Int, waitForRows: Boolean = true): HomeworkDetailActivity {
        val screen = AppDriver.launch(HomeworkDetailActivity::class.java, Intent(app, HomeworkDetailActivity::class.java)
            .putExtra(HomeworkDetailActivity.PARAM_HOMEWORK_ID, id).putExtra(HomeworkDetailActivity.PARAM_BATCH_CODE, "phy10"))
        if (waitForRows) AppDriver.settle { rows(screen).isNotEmpty() && !screen.isProgressShowing() }
        return screen
    }

    /** The first view of [type] in this view's tree (a dialog's custom view, say). */
    fun <T : View> View.firstOf(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstOf(type) }
        else -> null
    }

    fun rows(screen: Activity): List<View> {
        val list = screen.findViewById<RecyclerView>(R.id.rv_hw_status)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** A way to the backend that can be cut: calls whose path and query contain [cut] get a 503. */
    class CuttableLink(private val target: String) {
        @Volatile var cut: String? = null
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> pass(ex) }
            start()
        }
        val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

        private fun pass(ex: HttpExchange) {
            val uri = ex.requestURI.toString()
            var code = 503
            var answer = "{\"message\":\"Service unavailable\"}".toByteArray()
            if (cut?.let { uri.contains(it) } != true) {
                val call = URL(target.trimEnd('/') + uri).openConnection() as HttpURLConnection
                call.requestMethod = ex.requestMethod
                ex.requestHeaders.getFirst("Authorization")?.let { call.setRequestProperty("Authorization", it) }
                val body = ex.requestBody.readBytes()
                if (body.isNotEmpty()) {
                    call.doOutput = true
                    call.setRequestProperty("Content-Type", "application/json")
                    call.outputStream.use { it.write(body) }
                }
                code = call.responseCode
                answer = (if (code < 400) call.inputStream else call.errorStream).use { it.readBytes() }
            }
            ex.sendResponseHeaders(code, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }

        fun stop() = server.stop(0)
    }
}
