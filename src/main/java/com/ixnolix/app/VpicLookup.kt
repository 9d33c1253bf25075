/*
 * Resolves the VIN in vinInput through the injected onResolveVpic provider and maps each
 * ProviderResolutionResult case onto the form's shared state and a status message. resolve passes
 * false to setIsQueryingVpic before branching, so the querying flag is cleared whatever the
 * outcome. When a candidate exists, make, model, year, powertrain, cylinders and display name are
 * filled from it. Success and PartialMatch replace the evidence list. The other four cases set
 * only the message and leave the form fields as they were.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableState
import com.ixnolix.core.identity.IdentityEvidence
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.ProviderResolutionResult

internal class VpicLookup(
    private val onResolveVpic: suspend (String) -> ProviderResolutionResult,
    private val vinInput: MutableState<String>,
    private val isQueryingVpic: MutableState<Boolean>,
    private val makeInput: MutableState<String>,
    private val modelInput: MutableState<String>,
    private val yearInput: MutableState<String>,
    private val powertrain: MutableState<PowertrainType>,
    private val evidencesList: MutableState<List<IdentityEvidence>>,
    private val cylindersInput: MutableState<String>,
    private val vpicMessage: MutableState<String>,
    private val displayName: MutableState<String>,
) {
        suspend fun resolve() {
            val vpicResult = onResolveVpic(getVinInput(vinInput))
            setIsQueryingVpic(isQueryingVpic, false)
            when (vpicResult) {
                is ProviderResolutionResult.Success -> {
                    val vc = vpicResult.candidate
                    setMakeInput(makeInput, vc.make)
                    setModelInput(modelInput, vc.model)
                    // A null modelYear becomes an empty string, so an earlier year is overwritten
                    // rather than kept.
                    setYearInput(yearInput, vc.modelYear?.toString() ?: "")
                    setPowertrain(powertrain, vc.powertrain)
                    setEvidencesList(evidencesList, vpicResult.evidences)
                    
                    // Takes the first evidence whose fieldName matches "cylinders" without regard
                    // to case, so "Cylinders" also matches. A missing, null or blank value leaves
                    // the current cylinders input unchanged.
                    val customCyl = vpicResult.evidences.find { it.fieldName.equals("cylinders", ignoreCase = true) }?.observedValue
                    if (!customCyl.isNullOrBlank()) setCylindersInput(cylindersInput, customCyl)
                    
                    // Reads cylindersInput after the optional update, so the message shows either
                    // the provider's count or the value the field already held.
                    setVpicMessage(vpicMessage, "Datos encontrados en NHTSA vPIC: ${vc.make} ${vc.model} (${getCylindersInput(cylindersInput)} cilindros)")
                    
                    // A display name that is already filled is kept.
                    if (getDisplayName(displayName).isBlank()) {
                        setDisplayName(displayName, "${vc.make} ${vc.model}")
                    }
                }
                is ProviderResolutionResult.PartialMatch -> {
                    // Only the first candidate is applied. With an empty candidate list no field
                    // changes, but the evidences and the message below are still set.
                    val vc = vpicResult.candidates.firstOrNull()
                    if (vc != null) {
                        setMakeInput(makeInput, vc.make)
                        setModelInput(modelInput, vc.model)
                        setYearInput(yearInput, vc.modelYear?.toString() ?: "")
                        setPowertrain(powertrain, vc.powertrain)
                        
                        val customCyl = vpicResult.evidences.find { it.fieldName.equals("cylinders", ignoreCase = true) }?.observedValue
                        if (!customCyl.isNullOrBlank()) setCylindersInput(cylindersInput, customCyl)
                        
                        if (getDisplayName(displayName).isBlank()) {
                            setDisplayName(displayName, "${vc.make} ${vc.model}")
                        }
                    }
                    // Sits outside the null check, so the evidence list is replaced even when
                    // there is no candidate.
                    setEvidencesList(evidencesList, vpicResult.evidences)
                    setVpicMessage(vpicMessage, "Coincidencia parcial en vPIC: ${vpicResult.reason}")
                }
                is ProviderResolutionResult.NotFound -> {
                    setVpicMessage(vpicMessage, "vPIC: ${vpicResult.reason}")
                }
                is ProviderResolutionResult.OutOfCoverage -> {
                    setVpicMessage(vpicMessage, "Fuera de cobertura de vPIC: ${vpicResult.reason}")
                }
                is ProviderResolutionResult.ServiceUnavailable -> {
                    setVpicMessage(vpicMessage, "Servicio no disponible o sin conexión (${vpicResult.error}). Puedes continuar en registro manual.")
                }
                is ProviderResolutionResult.RateLimited -> {
                    setVpicMessage(vpicMessage, "Límite de peticiones de vPIC excedido. Intenta más tarde o guarda manualmente.")
                }
            }
        }
}
