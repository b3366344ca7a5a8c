#!/bin/sh
# Starts and stops Servidor.java, which stands in for the app's server, on 127.0.0.1:443 (HTTPS).
# start: compiles into target/, makes the certificate (SANs = names in ./hosts) and target/truststore.jks
# (password changeit) when missing, starts in background, waits until it answers, writes target/servidor.pid.
# com CMD...: runs CMD (from the caller's folder) with the server up, then stops it.
aqui=$PWD
cd "$(dirname "$0")" || exit 1
T=target
case "$1" in
start)
  if [ -f $T/servidor.pid ] && kill -0 "$(cat $T/servidor.pid)" 2>/dev/null; then echo "servidor já rodando"; exit 0; fi
  mkdir -p $T/classes
  javac -nowarn -d $T/classes Servidor.java || exit 1
  if [ ! -f $T/servidor.p12 ] || [ ! -f $T/truststore.jks ]; then
    rm -f $T/servidor.p12 $T/truststore.jks
    head -c 24 /dev/urandom | od -An -tx1 | tr -d ' \n' > $T/senha
    S=$(cat $T/senha)
    SAN=$(grep -v '^#' hosts | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
    keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.servidor.example \
      -ext "SAN=$SAN" -keystore $T/servidor.p12 -storetype PKCS12 -storepass "$S" >/dev/null 2>&1 &&
    keytool -exportcert -rfc -alias servidor -keystore $T/servidor.p12 -storepass "$S" -file $T/servidor.pem >/dev/null 2>&1 &&
    keytool -importcert -noprompt -alias servidor -file $T/servidor.pem -keystore $T/truststore.jks -storetype JKS \
      -storepass changeit >/dev/null 2>&1 || { echo "falha ao gerar certificado"; exit 1; }
  fi
  java -cp $T/classes Servidor > $T/servidor.log 2>&1 &
  echo $! > $T/servidor.pid
  for i in $(seq 60); do
    grep -q PRONTO $T/servidor.log 2>/dev/null && { echo "servidor iniciado (pid $(cat $T/servidor.pid))"; exit 0; }
    kill -0 "$(cat $T/servidor.pid)" 2>/dev/null || break
    sleep 0.5
  done
  cat $T/servidor.log; rm -f $T/servidor.pid; echo "servidor não iniciou"; exit 1 ;;
com)
  shift
  sh ./servidor.sh start || exit 1
  (cd "$aqui" && "$@"); rc=$?
  sh ./servidor.sh stop; exit $rc ;;
stop)
  [ -f $T/servidor.pid ] && kill "$(cat $T/servidor.pid)" 2>/dev/null; rm -f $T/servidor.pid ;;
*)
  echo "uso: $0 start|stop|com CMD..."; exit 2 ;;
esac
