package de.bridato.eltern

/** Fehler einer Server-Anfrage: Text für den Nutzer und, falls vorhanden, der HTTP-Status. */
class ApiException(message: String, val code: Int = 0) : Exception(message)
