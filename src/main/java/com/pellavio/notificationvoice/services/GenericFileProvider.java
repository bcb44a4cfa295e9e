/*
 * An empty FileProvider subclass that gives the app its own provider class.
 */
package com.pellavio.notificationvoice.services;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider {
}
