#!/usr/bin/env bash
# Stand-in della scheda GPIO (un dispositivo): non e' la scheda vera, solo quanto basta ai programmi.
# Su to/<dominio>/<sottodominio>/gpio/<OUTn> con {cmd:N} imposta l'uscita e pubblica
# from/<dominio>/<sottodominio>/gpio/<OUTn> {"event":N}; con {request:status} pubblica {"status":N}.
# Gli ingressi INn li preme l'utente con mosquitto_pub.
# Uso: bash stubs/scheda.sh [dominio/sottodominio] [host broker]   (default casa/cucina, localhost)
albero=${1:-casa/cucina}
host=${2:-localhost}
declare -A uscite
mosquitto_sub -h "$host" -v -t "to/$albero/gpio/+" | while read -r topic messaggio; do
	uscita=${topic##*/}
	if [[ $messaggio =~ cmd\"?:\ *([0-9]+) ]]; then
		uscite[$uscita]=${BASH_REMATCH[1]}
		mosquitto_pub -h "$host" -t "from/$albero/gpio/$uscita" -m "{\"event\":${uscite[$uscita]}}"
	elif [[ $messaggio == *status* ]]; then
		mosquitto_pub -h "$host" -t "from/$albero/gpio/$uscita" -m "{\"status\":${uscite[$uscita]:-0}}"
	fi
done
