package financial.atomic.bridge

import android.graphics.Color
import financial.atomic.muppet.Emitter
import financial.atomic.muppet.Page
import financial.atomic.transact.Config
import financial.atomic.transact.Transact

/** Runs on each start of the transact page: its background follows the theme until the page draws. */
class PageSetupBlock(
    private val transact: Transact,
    private val page: Page,
    private val config: Config
) : suspend (Emitter.Event<Any>) -> Unit {
    override suspend fun invoke(event: Emitter.Event<Any>) {
        page.view.setBackgroundColor(if (config.theme?.dark == true) Color.BLACK else Color.WHITE)
    }
}
