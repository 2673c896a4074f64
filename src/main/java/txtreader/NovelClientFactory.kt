package txtreader

/**
 * Hands out the client that carries the reader's calls to the host, for the read mode in force.
 */
class NovelClientFactory private constructor() {
    companion object {
        private val instance = NovelClientFactory()

        @JvmStatic
        fun getInstance(): NovelClientFactory = instance
    }

    private val client = NovelClient()

    /** One of the NovelType modes; it picks which of the host's listeners the client uses. */
    fun setReadMode(mode: Int) {
        client.setNovelType(mode)
    }

    fun client(): NovelClient = client
}
