/*
 * Groups the suspension and points settings with the provider's progress counters. Progresso caps
 * each counter at a maximum given by the caller, so a reported progress value never exceeds that
 * limit.
 */
package br.com.wellaren.cluberlibrary.prestador.classe;

public class SuspensaoRegras {

    private ConfigSuspensao objConfigSuspensao;
    private ConfigPontos objConfigPontos;
    private Progresso objSuspensaoProgresso;

    public ConfigSuspensao getObjConfigSuspensao() {
        return objConfigSuspensao;
    }

    public ConfigPontos getObjConfigPontos() {
        return objConfigPontos;
    }

    public Progresso getObjSuspensaoProgresso() {
        return objSuspensaoProgresso;
    }

    public static class Progresso {
        private int PontosPeriodo;
        private int PontosSeguidos;
        private int SuspensoesPeriodo;
        private int SuspensoesSeguidas;

        /**
         * Math.min clamps the count: PontosPeriodo 7 with max 5 gives 5, and 3 gives 3. The other
         * three methods do the same for their own counters.
         */
        public int getPontosPeriodoProgressoOrMin(int max) {
            return Math.min(PontosPeriodo, max);
        }

        public int getPontosSeguidosProgressoOrMin(int max) {
            return Math.min(PontosSeguidos, max);
        }

        public int getSuspensoesSeguidasProgressoOrMin(int max) {
            return Math.min(SuspensoesSeguidas, max);
        }

        public int getSuspensoesPeriodoProgressoOrMin(int max) {
            return Math.min(SuspensoesPeriodo, max);
        }
    }
}
