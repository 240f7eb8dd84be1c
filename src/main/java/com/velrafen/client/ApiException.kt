/*
 * Message-only exception; the verify call throws it when no key returns.
 */
package com.velrafen.client

class ApiException(message: String) : Exception(message)
