/*
 * Abstracts a source of string lists that observers collect as a Flow.
 */
package com.example.arisefinance.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
