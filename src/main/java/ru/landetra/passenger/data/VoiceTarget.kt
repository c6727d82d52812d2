package ru.landetra.passenger.data

/** Поле, в которое пойдёт адрес, названный голосом: подача, промежуточная точка, назначение. */
enum class VoiceTarget { PICKUP, VIA, DROPOFF }
