/*
 * FileProvider using the update_file_paths XML resource, plus an authority suffix constant.
 */
package ai.prileno.keyboard.app

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider(R.xml.update_file_paths) {
    companion object {
        const val AUTHORITY_SUFFIX = ".updateprovider"
    }
}
