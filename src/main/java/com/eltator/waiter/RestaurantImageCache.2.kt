package com.eltator.waiter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun CachedRestaurantImage(
    imageUrl: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // Keyed on imageUrl so a new URL starts again from Loading instead of showing the previous
    // image or failure.
    var imageState by remember(imageUrl) { mutableStateOf<CachedImageState>(CachedImageState.Loading) }

    // When imageUrl changes, this effect is cancelled and restarted for the new URL.
    LaunchedEffect(imageUrl) {
        val file = RestaurantImageCache.getOrDownload(context, imageUrl)
        // A null file is the only failure signal; it shows the broken-image icon, with no retry
        // until imageUrl changes.
        imageState = if (file != null) CachedImageState.Ready(file) else CachedImageState.Failed
    }

    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center,
    ) {
        when (val state = imageState) {
            CachedImageState.Loading -> CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp)
            CachedImageState.Failed -> Icon(
                Icons.Default.BrokenImage,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is CachedImageState.Ready -> AsyncImage(
                model = state.file,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
    }
}
