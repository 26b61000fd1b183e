package de.bridato.eltern

/** Anmelden, mit Zugangscode registrieren oder ohne Code anfragen. */
enum class AuthMode { LOGIN, REGISTER, SIGNUP }
