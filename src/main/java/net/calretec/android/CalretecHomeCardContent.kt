/*
 * Lays out the body of a card as a full-width column with 18dp padding, centered horizontally.
 * From top to bottom it stacks a bold title, the CalretecProVideoPlayer composable and two
 * descriptive paragraphs, with fixed spacers between them. The caller supplies the two colors
 * through the constructor, while the layout and the wording are fixed here. The title and the
 * second paragraph use textColor, and the first paragraph uses mutedColor.
 */
package net.calretec.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Column

/**
 * Holds no state, so the output depends only on the two colors, and one instance can be invoked in
 * any number of recompositions.
 */
internal class CalretecHomeCardContent(
    private val textColor: Color,
    private val mutedColor: Color
) {

    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        // This Column lays out its own children, so everything below reaches the caller's layout
        // as a single child.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each text is given the full width, which makes TextAlign.End move its lines to the
            // end edge. The column's CenterHorizontally alignment places only the child itself,
            // not the lines inside it.
            Text(
                text = "\u062f\u0644\u064a\u0644 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 CALRETEC PRO",
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )

            // The vertical gaps are 14dp, 16dp and 12dp in turn, so the video has slightly more
            // room below it than above.
            Spacer(modifier = Modifier.height(14.dp))

            // The player is placed between the title and the description, and its height is set by
            // its own code, not by this column.
            CalretecProVideoPlayer()

            Spacer(modifier = Modifier.height(16.dp))

            // A 24sp line height on 14sp text adds about 10sp of leading per line, which spaces
            // out paragraphs that wrap.
            Text(
                text = "\u0634\u0627\u0647\u062f \u0627\u0644\u0634\u0631\u062d \u0644\u062a\u062a\u0639\u0631\u0641 \u0639\u0644\u0649 \u0637\u0631\u064a\u0642\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0648\u0627\u0633\u062a\u0643\u0634\u0627\u0641 \u0645\u0643\u062a\u0628\u0629 \u0627\u0644\u0623\u0644\u0639\u0627\u0628 \u0648\u0627\u0644\u062a\u0639\u0631\u064a\u0628\u0627\u062a.",
                modifier = Modifier.fillMaxWidth(),
                color = mutedColor,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                lineHeight = 24.sp
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Styled like the first paragraph except for textColor in place of mutedColor, which
            // gives it stronger contrast.
            Text(
                text = "\u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u0628\u062d\u062b \u0639\u0646 \u0627\u0644\u0623\u0644\u0639\u0627\u0628\u060c \u0648\u062a\u0635\u0641\u062d \u0627\u0644\u0645\u0643\u062a\u0628\u0629\u060c \u0648\u0641\u062a\u062d \u0635\u0641\u062d\u0627\u062a \u0627\u0644\u0623\u0644\u0639\u0627\u0628 \u0645\u0646 \u0627\u0644\u0645\u062a\u0635\u0641\u062d\u060c \u0648\u062d\u0641\u0638 \u0627\u0644\u0623\u0644\u0639\u0627\u0628 \u0627\u0644\u062a\u064a \u062a\u0641\u0636\u0644\u0647\u0627 \u0628\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0631\u0645\u0632 \u0627\u0644\u0642\u0644\u0628.",
                modifier = Modifier.fillMaxWidth(),
                color = textColor,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                lineHeight = 24.sp
            )
        }
    }
}
