/*
 * A vertical LinearLayout that inflates option_view into itself, then inflates spinner_text into
 * that layout's content container. It keeps the resulting title and message TextViews so the
 * setters can change their text.
 */
package com.garrolor.cloud.android.core.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garrolor.cloud.R

class MessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    private val title: TextView
    private val message: TextView
    
    init {
        orientation = LinearLayout.VERTICAL
        View.inflate(context, R.layout.option_view, this)
        View.inflate(context, R.layout.spinner_text, findViewById(R.id.content))
        // Takes the content container's first child, so content must be empty before spinner_text
        // is added and its root must be a TextView, or the cast throws.
        message = findViewById<ViewGroup>(R.id.content).getChildAt(0) as TextView
        title = findViewById(R.id.title)
    }
    
    fun setMessage(message: String) {
        this.message.text = message
    }
    
    fun setTitle(title: String) {
        this.title.text = title
    }
    
    fun setTitleAndMessage(title: String, message: String) {
        setTitle(title)
        setMessage(message)
    }
    
}
