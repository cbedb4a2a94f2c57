// Stand-in for Flutter's embedding, which no registry here serves: a plain Activity, so that
// MainActivity compiles and starts. It runs no Flutter engine.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Sets no content view, unlike Flutter's, which shows a Flutter view.
 */
open class FlutterActivity : Activity()
