/*
 * Ways DuplicateResolver.resolve handles an incoming record that matches an existing one.
 */
package com.ixnolix.core.identity

enum class DuplicateStrategy(val label: String) {
    PRESERVE_BOTH("Conservar ambos (crear copia)"),
    MERGE_EVIDENCES("Combinar evidencias en el registro existente"),
    SKIP("Omitir registro duplicado")
}
