// Stands in for the app's server: answers every script the app calls (see servidor.sh), with state kept in memory.
// Licence and company checks always refuse; every account is unpaid.
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.*;

public class Servidor {

    static class Conta {
        String acc, dir, imei, aparelho, empresa = "", token = "", nome = "", celular = "", msg = "", org = "", obs = "", foto = "";
        boolean perfil;
    }

    static final Map<String, Conta> contas = new LinkedHashMap<>();
    static final Map<String, Boolean> bloqueios = new HashMap<>(), permissoes = new HashMap<>();
    static final Map<String, List<String>> revogados = new HashMap<>(), cercasExcluidas = new HashMap<>(),
            eventos = new HashMap<>(), logs = new HashMap<>();
    static final Map<String, TreeMap<String, String[]>> posicoes = new HashMap<>();
    static final Map<String, Map<String, String>> backup = new HashMap<>();
    static final Map<String, String> prefs = new HashMap<>();
    static final Map<String, byte[]> fotos = new HashMap<>();
    static final Map<String, List<Map<String, String>>> mensagens = new HashMap<>();
    static final List<String[]> cidades = new ArrayList<>();
    static byte[] zipLocalidades;

    public static void main(String[] a) throws Exception {
        StringBuilder txt = new StringBuilder();
        for (String l : Files.readAllLines(Paths.get("localidades.txt"))) {
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] c = l.split("\\|");
            cidades.add(c);
            txt.append(cidades.size()).append('|').append(URLEncoder.encode(c[0], "UTF-8")).append('|')
                    .append(URLEncoder.encode(c[1], "UTF-8")).append('|').append(c[2]).append('|').append(c[3]).append('|').append(c[4]).append('\n');
        }
        ByteArrayOutputStream bz = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bz)) {
            z.putNextEntry(new ZipEntry("BR_Localidades.txt"));
            z.write(txt.toString().getBytes(StandardCharsets.UTF_8));
        }
        zipLocalidades = bz.toByteArray();

        char[] senha = Files.readString(Paths.get("target/senha")).trim().toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/servidor.p12")) { ks.load(in, senha); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("servidor.porta", 443)), 50);
        srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
        srv.createContext("/", Servidor::atende);
        srv.start();
        System.out.println("PRONTO");
    }

    static void atende(HttpExchange ex) throws IOException {
        int status = 200;
        String tipo = "text/plain; charset=UTF-8";
        byte[] corpo;
        String caminho = ex.getRequestURI().getPath();
        String script = caminho.substring(caminho.lastIndexOf('/') + 1);
        try {
            Map<String, String> f = formulario(ex.getRequestURI().getRawQuery());
            f.putAll(formulario(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (caminho.startsWith("/servweb/android/djimi/BR_Localidades.zip")) {
                corpo = zipLocalidades;
                tipo = "application/zip";
            } else if (caminho.equals("/doc/djimi/comprar.php")) {
                corpo = "<html><body><p>Nenhuma assinatura é vendida por este servidor.</p></body></html>".getBytes(StandardCharsets.UTF_8);
                tipo = "text/html; charset=UTF-8";
            } else if (caminho.matches("/doc/djimi/[\\w-]+\\.php")) {
                String tema = script.substring(0, script.length() - 4);
                corpo = ("<html><body><h1>" + tema + "</h1><p>Ajuda do Jimi sobre " + tema + ".</p></body></html>").getBytes(StandardCharsets.UTF_8);
                tipo = "text/html; charset=UTF-8";
            } else if (script.equals("buscar_rota.php")) {
                corpo = rota(f.get("origin"), f.get("destination")).getBytes(StandardCharsets.UTF_8);
                tipo = "application/json; charset=UTF-8";
            } else {
                String r = caminho.startsWith("/servweb/android/djimi/") ? script(script, f) : null;
                if (r == null) { status = 404; r = "SEM"; }
                corpo = r.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            corpo = "ERRO".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + caminho + " -> " + status + " " + corpo.length);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(corpo); }
    }

    static String script(String s, Map<String, String> f) throws Exception {
        String[] p;
        Conta c, eu;
        switch (s) {
            case "ver_usuario_sis.php": case "sinc_usu_sis.php": case "lista_usu_sis.php": case "ver_produtos_sis.php":
            case "ver_lic_lista.php": case "versao.php":
                return "SEM";
            case "ver_lic_sis.php": return "NOK";
            case "atualiza_usuario_sis.php": return "OK";
            case "valida_djuni.php": return "OK#0";
            case "ver_usuario_print.php": return "#SEM";
            case "compra.php":
                System.out.println("compra (nada concedido): " + f);
                return "ERRO";

            case "registro.php": {
                p = f.getOrDefault("chave", "").split("#", -1);
                String acc = p.length > 8 ? p[1].trim().toUpperCase() : "";
                if (acc.isEmpty()) return "ERRO";
                c = contas.get(acc);
                if (c == null) {
                    c = new Conta();
                    c.acc = acc;
                    c.dir = novaChave("D");
                    contas.put(acc, c);
                }
                c.aparelho = p[2];
                c.imei = p[2].isEmpty() || p[2].equals("null") ? novaChave("J") : p[2];
                c.empresa = limpa(p[8]);
                return "OK#" + c.dir + "#" + c.imei + "##" + c.empresa + "###-#-#" + c.dir + "##END";
            }
            case "valida_conta.php": {
                p = f.getOrDefault("params", "").split("#", -1);
                c = p.length > 3 ? porDir(p[1]) : null;
                if (c == null) return "DIR_INVALID#-#-#N#AT";
                if (!semNull(p[2]).equals(semNull(c.aparelho))) return "IMEI_INVALID#" + vazio(c.aparelho, "-") + "#-#N#AT";
                List<String> rv = revogados.remove(c.acc);
                return "OK#" + vazio(c.aparelho, "-") + "#-#" + (cercasExcluidas.containsKey(c.dir) ? "S" : "N") + "#AT"
                        + (rv == null ? "" : "#" + String.join("#", rv));
            }
            case "cercas_excluidas.php": {
                List<String> l = cercasExcluidas.remove(f.getOrDefault("DIR", ""));
                return l == null ? "SEM" : "OK#@R@#" + String.join("#@R@#", l);
            }
            case "restaura_backup.php": {
                p = f.getOrDefault("params", "").split("#", -1);
                String dir = p.length > 1 ? p[1] : "";
                StringBuilder d = new StringBuilder();
                boolean algum = false;
                for (int i = 0; i < 4; i++) {
                    Collection<String> l = secao(dir, i).values();
                    algum |= !l.isEmpty();
                    if (i > 0) d.append("#@R@#");
                    d.append(String.join(i == 2 ? "#@I@#" : "#@C@#", l));
                }
                return algum ? "OK#" + b64(d.toString()) : "SEM";
            }

            case "adicionar_jimi.php":
                c = contas.get(f.getOrDefault("APELIDO", "").toUpperCase());
                if (c == null || !c.perfil) return "SEM";
                return "OK|" + c.acc + "|" + c.nome + "|-|" + c.celular + "|-|" + c.msg + "|" + c.org + "|" + c.obs + "|" + c.dir;
            case "atualiza_info_jimi.php": {
                c = contas.get(f.getOrDefault("USUARIO", "").toUpperCase());
                if (c == null) return "ERRO";
                c.nome = limpa(f.get("NOME")); c.msg = limpa(f.get("MSGPESSOAL")); c.obs = limpa(f.get("OBS"));
                c.org = limpa(f.get("ORG")); c.celular = limpa(f.get("CELULAR"));
                String foto = f.getOrDefault("PARAM", "N");
                if (!foto.equals("N") && !foto.isEmpty()) {
                    c.foto = c.acc + "-" + limpa(f.get("DATAIMG")) + ".jpg";
                    fotos.put(c.foto, decodifica(foto));
                }
                c.perfil = true;
                return "OK";
            }

            case "pesquisa_contato.php": {
                String t = f.getOrDefault("TEXTO", "").trim().toUpperCase(), usu = f.getOrDefault("USUARIO", "");
                List<String> l = new ArrayList<>();
                for (Conta x : contas.values())
                    if (!t.isEmpty() && !x.acc.equalsIgnoreCase(usu) && (x.acc.contains(t) || x.nome.toUpperCase().contains(t)))
                        l.add(x.acc + "|" + vazio(x.nome, x.acc.replace("@GMAIL.COM", "")));
                return l.isEmpty() ? "SEM" : "OK#" + b64(String.join("#", l));
            }
            case "buscar_contato.php":
                c = contas.get(f.getOrDefault("TEXTO", "").trim().toUpperCase());
                if (c == null) return "0";
                return "1|" + String.join("|", vazio(c.acc, "%"), vazio(c.nome, "%"), c.dir, vazio(c.imei, "%"), vazio(c.celular, "%"), "%",
                        vazio(c.msg, "%"), vazio(c.obs, "%"), vazio(c.org, "%"), vazio(c.foto, "%"));
            case "foto_perfil.php": {
                byte[] b = fotos.get(f.getOrDefault("ARQ", ""));
                return b == null ? "SEM" : "OK|" + Base64.getEncoder().encodeToString(b);
            }
            case "bloquear_contato.php":
                p = f.getOrDefault("param", "").split("#", -1);
                if (p.length < 6 || !(p[0].equals("LIB") || p[0].equals("LBR"))) return "ERRO";
                eu = acha(p[5], p[2]); c = acha(p[3], p[4]);
                if (eu == null || c == null) return "ERRO";
                bloqueios.put(eu.acc + "|" + c.acc, p[0].equals("LBR"));
                return "OK";
            case "permiss_lic.php":
                p = f.getOrDefault("param", "").split("#", -1);
                if (p.length < 6 || !(p[1].equals("LIB") || p[1].equals("BLQ"))) return "ERRO";
                c = acha(p[3], p[2]); eu = acha(p[5], p[4]);
                if (eu == null || c == null) return "ERRO";
                permissoes.put(eu.acc + "|" + c.acc, p[1].equals("LIB"));
                if (p[1].equals("BLQ")) revogados.computeIfAbsent(c.acc, k -> new ArrayList<>()).add(eu.imei);
                return "OK";
            case "ver_aut.php":
                p = f.getOrDefault("param", "").split("#", -1);
                if (p.length < 5) return "ERRO";
                eu = acha(p[2], p[1]); c = acha(p[4], p[3]);
                return (permitido(c, eu) ? "S" : "N") + "#" + "N" + "#-";

            case "local_atual_contatos.php": {
                eu = porDir(f.getOrDefault("dir", ""));
                List<String> l = new ArrayList<>();
                p = new String(decodifica(f.getOrDefault("params", "")), StandardCharsets.UTF_8).split("#");
                for (int i = 1; i < p.length; i++) {
                    String[] r = (p[i] + "| | ").split("\\|");
                    c = acha(r[2], r[1], r[0]);
                    String[] u = ultima(c);
                    if (u != null && permitido(c, eu))
                        l.add(r[0] + "|S|" + u[0] + "|" + u[1] + "|" + u[2] + "|" + u[3] + "|" + u[4] + "|-|" + u[5]);
                }
                return l.isEmpty() ? "SEM" : "OK#" + b64("OK#" + String.join("#", l));
            }
            case "coord_atu.php": case "pos_atual.php": case "coord_atual_os.php": {
                String[] t = new String(decodifica(f.getOrDefault("params", "")), StandardCharsets.UTF_8).split("[#|]");
                c = null;
                for (int i = 1; i < t.length && c == null; i++) c = acha(t[i]);
                String[] u = ultima(c);
                if (u == null) return "SEM";
                String id = s.equals("coord_atu.php") && t.length > 2 ? t[2] : c.imei;
                String pos = id + "|" + u[0] + "|" + u[1] + "|" + u[2];
                if (s.equals("coord_atual_os.php"))
                    pos += "|" + u[3] + "|" + u[4] + "|-|" + u[5] + "|-|-|-|-|-|" + vazio(u[6], "-");
                return "OK#" + b64("OK#" + pos);
            }
            case "trajeto_filtro.php": {
                p = new String(decodifica(f.getOrDefault("params", "")), StandardCharsets.UTF_8).split("#", -1);
                TreeMap<String, String[]> m = p.length > 4 ? posicoes.get(p[2]) : null;
                if (m == null) return "SEM";
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(vazio(p[4].trim(), "30")));
                String desde = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
                TreeSet<String> dias = new TreeSet<>();
                for (String k : m.tailMap(desde).keySet()) dias.add(k.substring(0, 8));
                List<String> l = new ArrayList<>();
                for (String d : dias) l.add(d.substring(6, 8) + "/" + d.substring(4, 6) + "/" + d.substring(0, 4));
                return l.isEmpty() ? "SEM" : "OK#" + b64(String.join("#", l));
            }
            case "rel_gestao.php":
                return "OK#" + Base64.getEncoder().encodeToString(relatorio(new String(decodifica(f.getOrDefault("str_dados", "")), StandardCharsets.UTF_8)));

            // Scripts called by Geral (token, positions, messages, events, logs, sync, preference backup) and DownloadTrajeto
            case "atualiza_token.php":
                c = acha(f.get("apelido"), f.get("imei"));
                if (c == null) return "ERRO";
                c.token = f.getOrDefault("token", "");
                return "OK";
            case "envia_coordenadas.php": {
                c = acha(f.get("dir"), f.get("apelido"));
                if (c == null) return "ERRO";
                TreeMap<String, String[]> m = posicoes.computeIfAbsent(c.dir, k -> new TreeMap<>());
                for (String l : texto(f.get("dados")).split("\n")) {
                    String[] r = (l.trim() + "|0|0|0|0|0|-").split("\\|");
                    if (r[0].matches("\\d{14}"))
                        m.put(r[0].substring(4, 8) + r[0].substring(2, 4) + r[0].substring(0, 2) + r[0].substring(8), Arrays.copyOf(r, 7));
                }
                return "OK";
            }
            case "baixa_trajeto.php": {
                c = acha(f.get("dir"), f.get("imei"));
                String d = f.getOrDefault("data", ""), h = vazio(f.get("hora"), "000000");
                if (c == null || !posicoes.containsKey(c.dir) || d.length() != 8) return "SEM";
                String dia = d.substring(4) + d.substring(2, 4) + d.substring(0, 2);
                StringBuilder b = new StringBuilder();
                for (Map.Entry<String, String[]> e : posicoes.get(c.dir).subMap(dia + h, dia + "999999").entrySet()) {
                    String k = e.getKey();
                    b.append(k, 0, 4).append('-').append(k, 4, 6).append('-').append(k, 6, 8).append(' ').append(k, 8, 10).append(':')
                            .append(k, 10, 12).append(':').append(k, 12, 14).append('|').append(e.getValue()[1]).append('|')
                            .append(e.getValue()[2]).append('|').append(e.getValue()[3]).append("|-|-\n");
                }
                return b.length() == 0 ? "SEM" : "OK#" + b64gz(b.toString().trim());
            }
            case "envia_mensagem.php": {
                eu = acha(f.get("orig"), f.get("imei_orig"));
                c = acha(f.get("dest"), f.get("imei_dest"));
                if (eu == null || c == null) return "SEM";
                if (bloqueios.getOrDefault(c.acc + "|" + eu.acc, false)) return "BLQ";
                Map<String, String> push = new LinkedHashMap<>();
                push.put("chv", "ICOMSG");
                push.put("orig", eu.acc);
                for (String k : new String[]{"tipo", "data", "anexo", "lat", "lng", "desc", "chve"}) push.put(k, f.getOrDefault(k, ""));
                push.put("gcmid", vazio(f.get("imei_orig"), eu.imei));
                push.put("idmo", "-");
                mensagens.computeIfAbsent(c.acc, k -> new ArrayList<>()).add(push);
                return "OK";
            }
            case "envia_eventos.php": case "envia_logs.php": case "grava_atend_rota.php": {
                c = acha(f.get("apelido"), f.get("imei"));
                if (c == null) return "ERRO";
                String t = s.equals("grava_atend_rota.php") ? f.getOrDefault("texto", "") : texto(f.get("dados"));
                (s.equals("envia_eventos.php") ? eventos : logs).computeIfAbsent(c.acc, k -> new ArrayList<>())
                        .addAll(Arrays.asList(t.split("\n")));
                return "OK";
            }
            case "sinc_contato.php": return sincroniza(f, 0, f.get("conta"), "E");
            case "sinc_grupo.php": return sincroniza(f, 2, f.get("iden"), "E");
            case "sinc_veloc.php": return sincroniza(f, 3, f.get("imei_orig") + "|" + f.get("imei_dest"), "-");
            case "sinc_ponto.php": {
                String row = texto(f.get("dados"));
                String chave = f.get("imei") + "|" + row.split("\\|")[0];
                String velho = secao(f.getOrDefault("dir", ""), 1).get(chave);
                String r = sincroniza(f, 1, chave, "E");
                c = acha(f.get("imei"));
                eu = porDir(f.getOrDefault("dir", ""));
                if (r.equals("OK") && "E".equals(f.get("acao")) && c != null && c != eu) {
                    String[] x = Arrays.copyOf(vazio(velho, row).split("\\|", -1), 20);
                    cercasExcluidas.computeIfAbsent(c.dir, k -> new ArrayList<>())
                            .add(semNull(x[0]).trim() + "#" + vazio(semNull(x[9]).trim(), eu.imei) + "#" + vazio(semNull(x[2]).trim(), "-"));
                }
                return r;
            }
            case "backup_prefs.php": {
                if (porDir(f.getOrDefault("dir", "")) == null) return "ERRO";
                StringBuilder b = new StringBuilder();
                for (String l : texto(f.get("dados")).split("\n"))
                    if (!l.matches("(?i)\\s*(USU_SIS|TIPO_USU|COD_TIPO_USU|PRODUTOS|PAGO)\\s*=.*")) b.append(l).append('\n');
                prefs.put(f.get("dir"), b.toString().trim());
                return "OK";
            }
            case "restaura_prefs.php": {
                String t = prefs.get(f.getOrDefault("dir", ""));
                return t == null || t.isEmpty() ? "SEM" : "OK#" + b64(t);
            }
        }
        return null;
    }

    // --- state helpers

    static Conta porDir(String dir) {
        for (Conta c : contas.values()) if (c.dir.equals(dir)) return c;
        return null;
    }

    /** First account found by any of the keys, tried as account, DIR or device key. */
    static Conta acha(String... chaves) {
        for (String k : chaves) {
            if (k == null || k.trim().isEmpty()) continue;
            k = k.trim();
            Conta c = contas.get(k.toUpperCase());
            if (c == null) c = porDir(k);
            if (c == null) for (Conta x : contas.values()) if (k.equals(x.imei)) c = x;
            if (c != null) return c;
        }
        return null;
    }

    /** Has the granter let the grantee track them, without blocking them. */
    static boolean permitido(Conta granter, Conta grantee) {
        if (granter == null || grantee == null) return false;
        String k = granter.acc + "|" + grantee.acc;
        return permissoes.getOrDefault(k, false) && !bloqueios.getOrDefault(k, false);
    }

    /** Latest fix: TIME(ddMMyyyyHHmmss), LAT, LON, SPEED, BATT, ALT, TYPE. */
    static String[] ultima(Conta c) {
        TreeMap<String, String[]> m = c == null ? null : posicoes.get(c.dir);
        return m == null || m.isEmpty() ? null : m.lastEntry().getValue();
    }

    static Map<String, String> secao(String dir, int i) {
        return backup.computeIfAbsent(dir + "#" + i, k -> new LinkedHashMap<>());
    }

    static String sincroniza(Map<String, String> f, int i, String chave, String apaga) throws IOException {
        if (porDir(f.getOrDefault("dir", "")) == null || chave == null) return "ERRO";
        Map<String, String> m = secao(f.get("dir"), i);
        if (apaga.equals(f.get("acao"))) m.remove(chave);
        else {
            String row = texto(f.get("dados")).replace("\n", "");
            m.put(chave, row.endsWith("|") ? row : row + "|");
        }
        return "OK";
    }

    // --- encodings

    static Map<String, String> formulario(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String par : s.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Base64 field, gunzipped when it holds gzip. */
    static byte[] decodifica(String s) throws IOException {
        byte[] b = Base64.getMimeDecoder().decode(s == null ? "" : s);
        if (b.length > 1 && b[0] == 0x1f && (b[1] & 0xff) == 0x8b)
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) { return in.readAllBytes(); }
        return b;
    }

    static String texto(String s) throws IOException {
        return new String(decodifica(s), StandardCharsets.UTF_8);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String b64gz(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(s.getBytes(StandardCharsets.UTF_8)); }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    static String limpa(String s) {
        return s == null ? "" : s.replaceAll("[#|%\r\n]", " ").trim();
    }

    static String vazio(String s, String padrao) {
        return s == null || s.isEmpty() ? padrao : s;
    }

    static String semNull(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    static String novaChave(String prefixo) {
        String k;
        do k = prefixo + (100000000000000L + (long) (Math.random() * 899999999999999L)); while (acha(k) != null);
        return k;
    }

    // --- route and report

    static double distancia(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static void polyline(StringBuilder b, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
        b.append((char) (v + 63));
    }

    /** Straight-line route at 50 km/h, shaped like a driving-directions answer. */
    static String rota(String origem, String destino) {
        double la1, lo1, la2, lo2;
        try {
            String[] o = origem.split(","), d = destino.split(",");
            la1 = Double.parseDouble(o[0].trim()); lo1 = Double.parseDouble(o[1].trim());
            la2 = Double.parseDouble(d[0].trim()); lo2 = Double.parseDouble(d[1].trim());
        } catch (Exception e) {
            return "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
        }
        StringBuilder pl = new StringBuilder();
        long a1 = Math.round(la1 * 1e5), b1 = Math.round(lo1 * 1e5);
        // The encoded polyline holds only the two endpoints, origin as an absolute value and
        // destination as a delta from it, so it draws one straight segment instead of tracing
        // roads as a Directions API polyline does.
        polyline(pl, a1); polyline(pl, b1); polyline(pl, Math.round(la2 * 1e5) - a1); polyline(pl, Math.round(lo2 * 1e5) - b1);
        String pts = pl.toString().replace("\\", "\\\\");
        long m = Math.round(distancia(la1, lo1, la2, lo2)), seg = Math.round(m / (50 / 3.6));
        Locale br = new Locale("pt", "BR");
        String dist = m < 1000 ? m + " m" : String.format(br, "%.1f km", m / 1000.0);
        long min = Math.max(1, Math.round(seg / 60.0));
        String dur = min < 60 ? min + " min" : min / 60 + " h " + min % 60 + " min";
        // start_address and end_address hold the raw coordinates in "lat,lng" form, where the
        // Directions API puts street addresses, and geocoded_waypoints stays empty, where that API
        // gives one entry per waypoint.
        String ini = String.format(Locale.ROOT, "%.6f,%.6f", la1, lo1), fim = String.format(Locale.ROOT, "%.6f,%.6f", la2, lo2);
        String p1 = String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", la1, lo1), p2 = String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", la2, lo2);
        String ne = String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", Math.max(la1, la2), Math.max(lo1, lo2));
        String sw = String.format(Locale.ROOT, "{\"lat\":%.6f,\"lng\":%.6f}", Math.min(la1, la2), Math.min(lo1, lo2));
        String dd = "\"distance\":{\"text\":\"" + dist + "\",\"value\":" + m + "},\"duration\":{\"text\":\"" + dur + "\",\"value\":" + seg + "}";
        return "{\"status\":\"OK\",\"geocoded_waypoints\":[],\"routes\":[{\"summary\":\"Linha reta\",\"warnings\":[],\"waypoint_order\":[],"
                + "\"bounds\":{\"northeast\":" + ne + ",\"southwest\":" + sw + "},\"overview_polyline\":{\"points\":\"" + pts + "\"},"
                + "\"legs\":[{" + dd + ",\"start_address\":\"" + ini + "\",\"end_address\":\"" + fim + "\",\"start_location\":" + p1
                + ",\"end_location\":" + p2 + ",\"steps\":[{" + dd + ",\"start_location\":" + p1 + ",\"end_location\":" + p2
                + ",\"polyline\":{\"points\":\"" + pts + "\"},\"travel_mode\":\"DRIVING\",\"html_instructions\":\"Siga em linha reta\"}]}]}]}";
    }

    /** One-page PDF: for each person of the request, that day's fixes and events. */
    static byte[] relatorio(String dados) {
        String[] p = dados.split("#");
        String[] cab = (p.length > 1 ? p[1] : "").split("\\|");
        String data = cab[0];
        List<String> ls = new ArrayList<>(List.of("Relatorio de gestao - " + data, ""));
        String dia = data.length() == 10 ? data.substring(6) + data.substring(3, 5) + data.substring(0, 2) : "-";
        for (int i = 2; i < p.length; i++) {
            if (i == 2 && !(cab.length > 1 && cab[1].equals("S"))) continue;
            String[] r = (p[i] + "| | | ").split("\\|");
            Conta c = acha(r[0], r[3], r[2]);
            ls.add(vazio(r[1].trim(), r[0]) + " (" + r[0] + ")");
            TreeMap<String, String[]> m = c == null ? null : posicoes.get(c.dir);
            SortedMap<String, String[]> d = m == null ? new TreeMap<>() : m.subMap(dia, dia + "999999");
            if (d.isEmpty()) ls.add("   Sem posicoes neste dia");
            else {
                double km = 0, vmax = 0;
                String[] ant = null;
                for (String[] x : d.values()) {
                    try {
                        if (ant != null) km += distancia(Double.parseDouble(ant[1]), Double.parseDouble(ant[2]), Double.parseDouble(x[1]), Double.parseDouble(x[2])) / 1000;
                        vmax = Math.max(vmax, Double.parseDouble(x[3]) * 3.6);
                    } catch (Exception e) { continue; }
                    ant = x;
                }
                String a = d.firstKey(), z = d.lastKey();
                ls.add(String.format(Locale.ROOT, "   %d posicoes, de %s:%s a %s:%s, %.1f km, velocidade maxima %.0f km/h", d.size(),
                        a.substring(8, 10), a.substring(10, 12), z.substring(8, 10), z.substring(10, 12), km, vmax));
            }
            String iso = dia.length() == 8 ? dia.substring(0, 4) + "-" + dia.substring(4, 6) + "-" + dia.substring(6) : "-";
            for (String e : c == null ? List.<String>of() : eventos.getOrDefault(c.acc, List.of()))
                if (e.startsWith(iso)) ls.add("   " + e.replace('|', ' '));
            ls.add("");
        }
        StringBuilder t = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
        for (String l : ls.subList(0, Math.min(ls.size(), 55)))
            t.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        t.append("ET");
        String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
                "<</Length " + t.toString().getBytes(StandardCharsets.ISO_8859_1).length + ">>\nstream\n" + t + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] pos = new int[obj.length];
        for (int i = 0; i < obj.length; i++) {
            pos[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int x : pos) pdf.append(String.format("%010d 00000 n \n", x));
        pdf.append("trailer\n<</Size ").append(obj.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
