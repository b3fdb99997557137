package com.privarix.app.data.model

/** A variable's value kind. Values are always carried as an engine-ready string;
 *  `coerce` normalizes raw text into an engine-ready string for its type. */
enum class VarType { NUMBER, TEXT, BOOLEAN }
