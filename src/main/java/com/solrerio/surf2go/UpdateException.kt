package com.solrerio.surf2go

/** Update download failed; the message is shown to the user. */
class UpdateException(message: String) : Exception(message)
